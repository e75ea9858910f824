/*
 * Study campaign, tagged "STUDY" and built from config by Campaign.index.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class StudyModel extends Campaign {
    public StudyModel(JSONObject json) {
        super("STUDY", json);
    }
}
