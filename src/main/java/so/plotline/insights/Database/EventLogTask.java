package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Records one occurrence of every name in eventNames, inserting or updating its row; only the
 * entry equal to eventName gets this task's properties.
 */
public class EventLogTask extends AsyncTask<Void, Void, Void> {
    public String eventName;
    public Set<String> eventNames;
    public JSONObject properties;

    public EventLogTask(String codeEvent, Set<String> eventNames, JSONObject properties) {
        this.eventName = codeEvent;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline in = Plotline.getInstance();
        // Without a database the event is dropped rather than queued.
        if (in.getDb() == null) {
            return null;
        }

        try {
            EventDao eventDao = in.getDb().eventDao();
            for (String en : eventNames) {
                EventRecord e = eventDao.getEvent(en);
                if (e == null) {
                    // Insert new
                    e = new EventRecord();
                    e.name = en;
                    e.count = 1;
                    e.firstTimestamp = System.currentTimeMillis();
                    e.lastTimestamp = System.currentTimeMillis();

                    List<Long> timestamps = new ArrayList<>(Collections.singletonList(e.lastTimestamp));
                    e.timestamps = GsonHolder.gson.toJson(timestamps);
                    // Other names in the set are stored without properties.
                    if (en.equals(this.eventName) && this.properties != null) {
                        e.properties = this.properties.toString();
                    }
                    eventDao.insert(e);
                } else {
                    long now = System.currentTimeMillis();

                    // Update existing
                    List<Long> timestamps;
                    // A missing history is treated as an empty list.
                    if (e.timestamps == null) {
                        e.timestamps = "[]";
                    }
                    DebugHelper.log("Event Data: " + en + ", " + e.count +
                            ", " + e.timestamps);
                    timestamps = GsonHolder.gson.fromJson(e.timestamps,
                            GsonHolder.timestampListType);
                    timestamps.add(now);

                    // Only keep last 10 timestamps
                    if (timestamps.size() > 10) {
                        // Only one entry is dropped per call, e.g. 10 stored plus now gives 11,
                        // trimmed to 10.
                        timestamps.remove(0);
                    }
                    int c = e.count + 1;
                    if (c > 50) { // Cap the count at 50
                        c = 50;
                    }
                    String p = e.properties;
                    // Names other than eventName keep their previously stored properties.
                    if (en.equals(this.eventName) && this.properties != null) {
                        p = this.properties.toString();
                    }
                    eventDao.update(e.name, c, now, GsonHolder.gson.toJson(timestamps), p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
