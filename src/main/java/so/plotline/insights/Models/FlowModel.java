/*
 * Flow campaign that reads only flowType from config beyond the shared fields; steps, journeyId
 * and currentStep start as null, null and zero.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowModel extends Campaign {
    /** EVENT flows are triggered by their events; ELEMENT flows are not. */
    public String flowType;
    /** The steps of a FLOW trigger answer; null while there is none to show. */
    public JSONArray steps;
    public String journeyId;
    public int currentStep;

    public FlowModel(JSONObject json) {
        super("FLOW", json);
        // A config entry without flowType becomes an EVENT flow.
        flowType = json.optString("flowType", "EVENT");
    }
}
