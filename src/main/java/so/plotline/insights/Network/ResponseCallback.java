/*
 * Single-method callback that NetworkClient posts the parsed JSON response to.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

/** Receives a successful response on the main thread. */
public interface ResponseCallback {
    void onResponse(JSONObject response);
}
