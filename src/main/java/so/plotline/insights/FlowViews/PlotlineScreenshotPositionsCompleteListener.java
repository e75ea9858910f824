/*
 * Single-method callback that receives a JSON array of element positions.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;

public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray positions);
}
