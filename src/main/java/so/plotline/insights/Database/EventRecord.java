/*
 * Room entity holding the per-name event history that Campaign reads counts from; EventDao inserts
 * and updates the rows.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** One row per event name: how often and when it was tracked, and its last properties. */
@Entity(tableName = "events")
public class EventRecord {
    @PrimaryKey
    @NonNull
    public String name = "";
    public int count;
    public long firstTimestamp;
    public long lastTimestamp;
    /** JSON list of the last timestamps (see GsonHolder.timestampListType). */
    public String timestamps;
    public String properties;
}
