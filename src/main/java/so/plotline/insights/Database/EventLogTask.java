/*
 * Records each name in a set of event names in the local event table on a background thread, one
 * row per name. doInBackground reads each row through the DAO. A missing row is inserted with
 * count 1 and a one-element timestamp list. An existing row gets the current time appended, its
 * list trimmed and its count raised up to a cap, then is written back. Any exception ends the loop
 * and is printed, so names after the failing one are left unchanged.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class EventLogTask extends AsyncTask<Void, Void, Void> {
    public String eventName;
    public Set<String> eventNames;
    public JSONObject properties;

    public EventLogTask(String eventName, Set<String> eventNames, JSONObject properties) {
        this.eventName = eventName;
        this.eventNames = eventNames;
        this.properties = properties;
    }

    @Override
    public Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        // Without a database handle the task returns at once and records nothing.
        if (plotline.getDb() == null) {
            return null;
        }

        try {
            EventDao eventDao = plotline.getDb().eventDao();
            for (String name : eventNames) {
                EventRecord e = eventDao.getEvent(name);
                if (e == null) {
                    // Insert new
                    e = new EventRecord();
                    e.name = name;
                    e.count = 1;
                    e.firstTimestamp = System.currentTimeMillis();
                    e.lastTimestamp = System.currentTimeMillis();

                    List<Long> timestamps = new ArrayList<>(Collections.singletonList(e.lastTimestamp));
                    e.timestamps = GsonHolder.gson.toJson(timestamps);
                    // Other names in the set are stored without properties.
                    if (name.equals(this.eventName) && this.properties != null) {
                        e.properties = this.properties.toString();
                    }
                    eventDao.insert(e);
                } else {
                    long now = System.currentTimeMillis();

                    // Update existing
                    List<Long> timestamps;
                    // A row stored without timestamps is parsed as an empty list, so there is a
                    // list to append to.
                    if (e.timestamps == null) {
                        e.timestamps = "[]";
                    }
                    DebugHelper.log("Event Data: " + name + ", " + e.count +
                            ", " + e.timestamps);
                    timestamps = GsonHolder.gson.fromJson(e.timestamps,
                            GsonHolder.timestampListType);
                    timestamps.add(now);

                    // Only keep last 10 timestamps
                    if (timestamps.size() > 10) {
                        timestamps.remove(0);
                    }
                    int count = e.count + 1;
                    // Example: a stored count of 50 becomes 51 here and is set back to 50.
                    if (count > 50) { // Cap the count at 50
                        count = 50;
                    }
                    // For other names, or when no properties were given, the row keeps its stored
                    // properties.
                    String props = e.properties;
                    if (name.equals(this.eventName) && this.properties != null) {
                        props = this.properties.toString();
                    }
                    eventDao.update(e.name, count, now, GsonHolder.gson.toJson(timestamps), props);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
