/*
 * Prepares event data for sending: property values that JSON cannot carry become strings, and the
 * library's own events are wrapped with their name, data and labels and queued on EventSenderTask.
 */
package so.plotline.insights.Helpers;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Models.EventModel;
import so.plotline.insights.Tasks.EventSenderTask;

public class EventHelper {
    /** Null stays null; values that JSON carries are kept, any other value as its string. */
    public static JSONObject sanitizeProperties(JSONObject properties) {
        if (properties == null) {
            return null;
        }
        JSONObject sanitized = new JSONObject();
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.opt(key);
            // JSONObject.NULL is compared by identity, since it is the single marker org.json uses
            // for a JSON null.
            boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL;
            try {
                // E.g. a Date value is stored as its toString text, while 3 or true stays as it
                // is; a NaN or infinite number makes put throw, so that key is left out and the
                // rest are still copied.
                sanitized.put(key, plain ? value : String.valueOf(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sanitized;
    }

    /** Queues an event of the library's own, with its data and the campaign's labels. */
    public static void trackInternalEvent(String name, JSONObject data, JSONObject labels) {
        try {
            EventSenderTask.enqueue(new EventModel(new JSONObject().put("eventName", name)
                    .put("properties", data).put("labels", labels)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
