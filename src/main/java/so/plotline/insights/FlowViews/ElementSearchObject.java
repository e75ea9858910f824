/*
 * Immutable pair that WebViewHelper builds for each page element the script returns; position
 * holds x, y, width and height in CSS pixels.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONObject;

/** An element found in a web view page: its id and its position there. */
public class ElementSearchObject {
    public final String elementId;
    public final JSONObject position;

    public ElementSearchObject(String elementId, JSONObject position) {
        this.elementId = elementId;
        this.position = position;
    }
}
