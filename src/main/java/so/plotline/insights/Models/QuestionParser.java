/*
 * Filters a study's raw question array, keeping the surviving objects in order and passing them on
 * unchanged.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionParser {
    /** The questions of a study that have a text to ask; each may list its "options". */
    public static List<JSONObject> parseList(JSONArray questions) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            // Entries that are not objects, or whose question text is missing or empty, are
            // dropped, so StudyDialog never shows a blank prompt.
            if (question != null && !question.optString("question").isEmpty()) {
                result.add(question);
            }
        }
        return result;
    }
}
