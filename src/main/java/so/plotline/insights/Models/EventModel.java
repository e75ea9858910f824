/*
 * Wraps the event JSON and adds a timestamp in milliseconds, overwriting any timestamp already in
 * data; the object is changed in place, not copied.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

/** An event waiting to be sent, stamped with the time it was queued. */
public class EventModel {
    public final JSONObject data;

    public EventModel(JSONObject data) {
        this.data = data;
        try {
            data.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
