/*
 * Turns a tracked event's properties into the names of the composite events they satisfy. Each
 * item's conditions are checked in order, and checking stops at the first one that fails.
 */
package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositeEventHelper {
    /**
     * The names of the composite events (config items {name, conditions: [{key, operator, value}]})
     * whose every condition the properties meet. Operators: =, !=, >, >=, <, <=; the order ones
     * compare numbers only.
     */
    public static List<String> matchCompositeEvents(List items, JSONObject properties) {
        List<String> matched = new ArrayList<>();
        for (Object item : items) {
            // Every item must be a JSONObject; anything else throws ClassCastException.
            JSONObject composite = (JSONObject) item;
            JSONArray conditions = composite.optJSONArray("conditions");
            boolean all = true;
            // An item with no conditions array, or an empty one, leaves all true and so always
            // matches.
            for (int i = 0; all && conditions != null && i < conditions.length(); i++) {
                all = meets(conditions.optJSONObject(i), properties);
            }
            if (all) {
                matched.add(composite.optString("name"));
            }
        }
        return matched;
    }

    private static boolean meets(JSONObject condition, JSONObject properties) {
        Object actual = properties.opt(condition.optString("key"));
        Object expected = condition.opt("value");
        // A condition without an operator compares for equality.
        String operator = condition.optString("operator", "=");
        // A missing key fails every operator, != included.
        if (actual == null) {
            return false;
        }
        // Example: actual 150 and expected 100 with ">" compare as doubles, c is 1 and the
        // condition holds. An unknown operator falls to the default equality test, and 120 equals
        // 120.0.
        if (actual instanceof Number && expected instanceof Number) {
            int c = Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
            switch (operator) {
                case ">": return c > 0;
                case ">=": return c >= 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case "!=": return c != 0;
                default: return c == 0;
            }
        }
        // Otherwise both sides compare as text, so the number 120 equals the string "120". Order
        // operators on non-numbers always fail, because only = and != can return true here.
        boolean equal = String.valueOf(actual).equals(String.valueOf(expected));
        return operator.equals("!=") ? !equal : operator.equals("=") && equal;
    }
}
