/*
 * Room database with only the events table; Plotline.init builds it under the name
 * "plotline-events".
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** The local event history. */
@Database(entities = {EventRecord.class}, version = 1, exportSchema = false)
public abstract class PlotlineDatabase extends RoomDatabase {
    public abstract EventDao eventDao();
}
