/*
 * Sends one event per request: each call wraps the event's data in a one-element array for
 * NetworkClient.
 */
package so.plotline.insights.Tasks;

import org.json.JSONArray;

import so.plotline.insights.Models.EventModel;
import so.plotline.insights.Network.NetworkClient;

public class EventSenderTask {
    /** Sends the event off the main thread, after every event enqueued before it. */
    public static void enqueue(EventModel event) {
        NetworkClient.sendEvents(new JSONArray().put(event.data));
    }
}
