/*
 * Checks the tracking pipeline end to end against the test server: what a click registers, sends
 * and saves, which study it triggers, and how composite events are derived from properties.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import app.dispatch.EventDispatcher;
import example.ExampleHostActivity;

public class EventDispatcherTest extends HostTest {
    @Test
    public void aClickIsRegisteredSentAsMetricSavedAndTriggersTheEligibleStudy() throws Exception {
        ExampleHostActivity host = launch();
        host.findViewById(android.R.id.button1).performClick();
        waitFor(() -> received("/campaigns/trigger").size() == 1);
        JSONObject registration = received("/events/register").get(0);
        assertEquals("Button Clicked", registration.getString("eventName"));
        // Registration lists property names only, not their values.
        assertEquals(new JSONArray().put("amount").toString(), registration.getJSONArray("attributes").toString());
        assertEquals(120, events("/events/metrics").get(0).getJSONObject("properties").getInt("amount"));
        // study-loyal asks for three "App Opened" in the history, which is empty.
        JSONArray campaigns = received("/campaigns/trigger").get(0).getJSONArray("campaigns");
        assertEquals(1, campaigns.length());
        assertEquals("study-feedback", campaigns.getJSONObject(0).getString("id"));
        // The saved row is read off the main thread and retried until it exists.
        waitFor(() -> offMainThread(() -> Plotline.getInstance().getDb().eventDao().getEvent("Button Clicked")) != null);

        // A second click triggers again but does not register the same event name again.
        host.findViewById(android.R.id.button1).performClick();
        waitFor(() -> received("/campaigns/trigger").size() == 2);
        assertEquals(1, received("/events/register").size());
    }

    @Test
    public void compositeEventsMatchOnPropertiesAndUnlistedEventsAreQueuedOneByOne() throws Exception {
        launch();
        // Tracked without a context, unlike the button click.
        EventDispatcher.trackEvent("Purchase", new JSONObject().put("amount", 150));
        EventDispatcher.trackEvent("Purchase", new JSONObject().put("amount", 50));
        // At least three events: the two Purchase events and one Big Purchase derived from them.
        waitFor(() -> eventNames("/events").size() >= 3);
        List<String> names = eventNames("/events");
        assertEquals(2, Collections.frequency(names, "Purchase"));
        assertEquals(1, Collections.frequency(names, "Big Purchase"));
        // These events go only to /events; none reach the metrics path.
        assertTrue(received("/events/metrics").isEmpty());
    }
}
