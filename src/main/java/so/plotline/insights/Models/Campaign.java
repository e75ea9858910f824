/*
 * Holds what every campaign kind shares and the two steps run over them: index files config
 * entries by id and by trigger event name, and filterEligible tests each campaign's event-count
 * conditions against the Room history. Database reads run on AsyncTask's thread pool because Room
 * rejects queries on the main thread by default. The split lists come back through a Handler on
 * the main looper.
 */
package so.plotline.insights.Models;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.EventDao;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Plotline;

/** A flow, study or journey as the config describes it. */
public class Campaign {
    public String id;
    /** FLOW, STUDY or JOURNEY, as the trigger request names it. */
    public String type;
    public JSONObject labels;
    /** History conditions, each an eventName with a minCount and/or maxCount of its occurrences. */
    public JSONArray conditions;

    public Campaign(String type, JSONObject json) {
        this.type = type;
        id = json.optString("id");
        labels = json.optJSONObject("labels");
        conditions = json.optJSONArray("conditions");
    }

    public interface EligibilityCallback {
        void onResult(List<Campaign> eligibleCampaigns, List<Campaign> otherCampaigns);
    }

    /** Adds the campaigns of a config list to byId, and their ids to byEvent under each trigger event. */
    public static <T extends Campaign> void index(JSONArray list, Map<String, T> byId, Map<String, Set<String>> byEvent, Function<JSONObject, T> create) {
        for (int i = 0; list != null && i < list.length(); i++) {
            T campaign = create.apply(list.optJSONObject(i));
            // A repeated id replaces the earlier campaign, while both entries' trigger events keep
            // pointing at that id.
            byId.put(campaign.id, campaign);
            // The entry is read again here for its trigger events, which the campaign object does
            // not keep.
            JSONArray events = list.optJSONObject(i).optJSONArray("triggerEvents");
            for (int j = 0; events != null && j < events.length(); j++) {
                // Using a set stops an id from being listed twice under one event.
                byEvent.computeIfAbsent(events.optString(j), k -> new HashSet<>()).add(campaign.id);
            }
        }
    }

    /**
     * Checks every campaign's conditions on the local event history off the main thread, then calls
     * back on the main thread with those that pass and the rest. No conditions pass.
     */
    public static void filterEligible(List<Campaign> campaigns, EligibilityCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            List<Campaign> eligible = new ArrayList<>();
            List<Campaign> others = new ArrayList<>();
            for (Campaign c : campaigns) {
                (c.meetsConditions(Plotline.getInstance().getDb().eventDao()) ? eligible : others).add(c);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(eligible, others));
        });
    }

    private boolean meetsConditions(EventDao eventDao) {
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            EventRecord record = eventDao.getEvent(condition.optString("eventName"));
            // An event never tracked has no row and counts as zero, so any minCount above zero
            // fails.
            int count = record == null ? 0 : record.count;
            // Bounds are inclusive and open by default; e.g. minCount 2 with a count of 1 fails,
            // while a condition with neither bound always passes.
            if (count < condition.optInt("minCount", 0) || count > condition.optInt("maxCount", Integer.MAX_VALUE)) {
                return false;
            }
        }
        return true;
    }
}
