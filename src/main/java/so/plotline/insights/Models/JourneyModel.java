/*
 * Journey campaign, tagged "JOURNEY" for trigger requests and built from config by Campaign.index.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class JourneyModel extends Campaign {
    public JourneyModel(JSONObject json) {
        super("JOURNEY", json);
    }
}
