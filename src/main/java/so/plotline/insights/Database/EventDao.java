/*
 * Room queries on the events table, keyed by event name: a lookup, a first insert, and an
 * overwrite of an existing row's counters and stored JSON.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface EventDao {
    @Query("SELECT * FROM events WHERE name = :name")
    EventRecord getEvent(String name);

    @Insert
    void insert(EventRecord event);

    /**
     * firstTimestamp is not touched here, so it keeps the value written on insert.
     */
    @Query("UPDATE events SET count = :count, lastTimestamp = :lastTimestamp, timestamps = :timestamps, properties = :properties WHERE name = :name")
    void update(String name, int count, long lastTimestamp, String timestamps, String properties);
}
