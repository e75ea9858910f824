/*
 * Checks how EventLogTask updates the stored event rows in Room. It covers counts, the timestamp
 * history and saved properties, both for the tracked name and for the other names passed with it.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import app.dispatch.EventDispatcher;
import so.plotline.insights.Database.EventDao;
import so.plotline.insights.Database.EventLogTask;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.GsonHolder;

public class EventLogTaskTest extends HostTest {
    @Test
    public void updateCapsTheCountAndKeepsTheLastTenTimestamps() throws Exception {
        launch();
        EventDao dao = Plotline.getInstance().getDb().eventDao();
        EventRecord tap = new EventRecord();
        tap.name = "Tap";
        // Starting at 49 with ten timestamps puts the row one below the cap and at the timestamp
        // limit. Two updates give 50, not 51.
        tap.count = 49;
        tap.timestamps = "[1,2,3,4,5,6,7,8,9,10]";
        offMainThread(() -> {
            dao.insert(tap);
            // doInBackground is called directly on the executor thread, so both updates finish
            // before the reads below.
            new EventLogTask("Tap", Set.of("Tap", "Double Tap"), new JSONObject().put("x", 2)).doInBackground();
            return new EventLogTask("Tap", Set.of("Tap"), null).doInBackground();
        });
        EventRecord updated = offMainThread(() -> dao.getEvent("Tap"));
        assertEquals(50, updated.count);
        List<Long> timestamps = GsonHolder.gson.fromJson(updated.timestamps, GsonHolder.timestampListType);
        assertEquals(10, timestamps.size());
        // Two new timestamps push out the two oldest, so the list now starts at 3.
        assertEquals(Long.valueOf(3), timestamps.get(0));
        // The second update passes null properties and leaves the first update's {x:2} in place.
        assertEquals("{\"x\":2}", updated.properties);
        EventRecord composite = offMainThread(() -> dao.getEvent("Double Tap"));
        // A name other than the tracked one gets a new row with a count of 1 and no properties.
        assertEquals(1, composite.count);
        assertNull(composite.properties);
    }

    @Test
    public void anEventWithoutPropertiesIsSaved() {
        launch();
        EventDispatcher.trackEvent("Plain Event");
        waitFor(() -> offMainThread(() -> Plotline.getInstance().getDb().eventDao().getEvent("Plain Event")) != null);
    }
}
