/*
 * Checks that events tracked through EventDispatcher before launch leave Plotline uninitialized
 * and are replayed once it starts. It also checks that launch fills the flow, study and journey
 * stores from the campaign server's config, and that the config request carried the user id and
 * API key.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import app.dispatch.EventDispatcher;

public class PlotlineTest extends HostTest {
    @Test
    public void startFillsTheStoresFromTheConfigAndReplaysQueuedEvents() throws Exception {
        // Tracked while getInitialized() is still false, so its later arrival at /events and
        // /events/register shows it was held and sent after start.
        EventDispatcher.trackEvent("Early Event", new JSONObject().put("step", 1));
        assertFalse(Plotline.getInstance().getInitialized());
        launch();
        Plotline plotline = Plotline.getInstance();
        assertTrue(plotline.getFlowStore().flows.containsKey("flow-welcome"));
        assertEquals(Set.of("study-feedback", "study-loyal"), plotline.getStudyStore().eventStudies.get("Button Clicked"));
        assertEquals(Set.of("journey-onboarding"), plotline.getJourneyStore().eventJourneys.get("Signed Up"));
        waitFor(() -> eventNames("/events").contains("Early Event"));
        assertEquals("Early Event", received("/events/register").get(0).getString("eventName"));
        // The server records each /config request with its X-Api-Key header and its parsed
        // X-Client-Info header, which is where apiKey and client.userId are read from.
        JSONObject config = new JSONObject(server("GET", "/received")).getJSONArray("/config").getJSONObject(0);
        assertEquals("example-user", config.getJSONObject("client").getString("userId"));
        assertEquals("example-api-key", config.getString("apiKey"));
    }
}
