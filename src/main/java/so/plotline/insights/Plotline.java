/*
 * Holds the library-wide singleton state: the event history database, the stores of flows, studies
 * and journeys, the config's event sets, and what the activity callback reports about the resumed
 * activity and its fragments. init wires up the network client, database and lifecycle callback,
 * then requests the config. applyConfig fills the sets and stores, marks the library initialized
 * and replays the events queued by addPreInitEvent. Until then initialized is false and the
 * getters return empty sets and defaults.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;
import androidx.room.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.EventDispatcher;
import so.plotline.insights.Database.PlotlineDatabase;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientInfo;
import so.plotline.insights.Models.JourneyModel;
import so.plotline.insights.Models.StudyModel;
import so.plotline.insights.Network.NetworkClient;
import so.plotline.insights.Stores.FlowStore;
import so.plotline.insights.Stores.JourneyStore;
import so.plotline.insights.Stores.StudyStore;
import so.plotline.insights.Tasks.ElementSearchTask;

/** The library's state. A host app starts it once with init, then tracks events with EventDispatcher. */
public class Plotline {
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static Plotline instance;
    private final ActivityCallback activityCallback = new ActivityCallback();
    /**
     * Each entry is an event name and its properties, kept in arrival order until the config has
     * been applied.
     */
    private final List<Object[]> preInitEvents = new ArrayList<>();
    /**
     * Registered event names, filled from the config and by NetworkClient.registerEvent on
     * success.
     */
    private final Set<String> events = new HashSet<>();
    private final Set<String> metricEvents = new HashSet<>();
    /**
     * Maps each composite event name to its list of JSON definitions from the config.
     */
    private final Map<String, ArrayList> compositeCodeEventsMap = new HashMap<>();
    private final FlowStore flowStore = new FlowStore();
    private final StudyStore studyStore = new StudyStore();
    private final JourneyStore journeyStore = new JourneyStore();
    private String metricEventsType = "";
    private String framework = "NATIVE";
    private String currentPage = "";
    private boolean initialized;
    private boolean registerAttributesEvents;
    private boolean screenshotMode;
    private boolean studyShown;
    private PlotlineDatabase db;
    private ElementSearchTask elementSearchTask;

    public static synchronized Plotline getInstance() {
        if (instance == null) {
            instance = new Plotline();
        }
        return instance;
    }

    /**
     * Opens the event history, follows the host's activities and asks serverUrl for the config;
     * events tracked before the config arrives are replayed then.
     */
    public static void init(Context context, String apiKey, String userId, String serverUrl) {
        Plotline plotline = getInstance();
        // The application context is used, so passing an activity does not tie the callbacks or
        // the database to it.
        Application app = (Application) context.getApplicationContext();
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setUserId(userId);
        clientInfo.setAndroidVersion(Build.VERSION.RELEASE);
        try {
            // Without package info the app version stays unset and init carries on.
            clientInfo.setAppVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        NetworkClient.setup(serverUrl, apiKey, clientInfo);
        // Room opens the database file on first access rather than here, and Campaign performs
        // that access off the main thread.
        plotline.db = Room.databaseBuilder(app, PlotlineDatabase.class, "plotline-events").build();
        // Registered before the config request so the resumed activity is already known when the
        // config arrives.
        app.registerActivityLifecycleCallbacks(plotline.activityCallback);
        NetworkClient.fetchConfig(response -> {
            try {
                // The config sits under "data"; a response without it is logged and leaves the
                // library uninitialized.
                plotline.applyConfig(response.getJSONObject("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    private void applyConfig(JSONObject config) throws JSONException {
        DebugHelper.log("Config: " + config);
        // The sets only grow: applying a second config adds names but never removes earlier ones.
        addAll(events, config.optJSONArray("events"));
        addAll(metricEvents, config.optJSONArray("metricEvents"));
        metricEventsType = config.optString("metricEventsType");
        registerAttributesEvents = config.optBoolean("registerAttributesEvents");
        screenshotMode = config.optBoolean("screenshotMode");
        JSONObject composite = config.optJSONObject("compositeEvents");
        // A missing compositeEvents object gives a null iterator, which ends the loop at once.
        for (Iterator<String> names = composite != null ? composite.keys() : null; names != null && names.hasNext(); ) {
            String name = names.next();
            ArrayList<JSONObject> items = new ArrayList<>();
            // Each entry must be an array of objects; anything else throws and skips the rest of
            // applyConfig, so initialized stays false.
            for (int i = 0; i < composite.getJSONArray(name).length(); i++) {
                items.add(composite.getJSONArray(name).getJSONObject(i));
            }
            // A name already present is replaced by the newer list.
            compositeCodeEventsMap.put(name, items);
        }
        flowStore.addFlows(config.optJSONArray("flows"));
        Campaign.index(config.optJSONArray("studies"), studyStore.studies, studyStore.eventStudies, StudyModel::new);
        Campaign.index(config.optJSONArray("journeys"), journeyStore.journeys, journeyStore.eventJourneys, JourneyModel::new);
        // Set only after every store is filled, so the library never reports itself initialized
        // with a half-read config.
        initialized = true;
        // An activity already resumed when the config arrives is attached now.
        if (getResumedActivity() != null) {
            ViewHelper.attach(getResumedActivity());
        }
        for (Object[] event : preInitEvents) {
            EventDispatcher.trackEvent((String) event[0], (JSONObject) event[1]);
        }
        // Cleared after the replay so a later config does not track the same events again.
        preInitEvents.clear();
    }

    private static void addAll(Set<String> set, JSONArray names) {
        for (int i = 0; names != null && i < names.length(); i++) {
            // optString turns an entry that is not a string into its text, e.g. 5 becomes "5".
            set.add(names.optString(i));
        }
    }

    public boolean getInitialized() {
        return initialized;
    }

    public void addPreInitEvent(String name, JSONObject properties) {
        // Stored as an untyped pair; applyConfig casts index 0 to String and index 1 to
        // JSONObject.
        preInitEvents.add(new Object[]{name, properties});
    }

    public boolean shouldRegisterAttributesEvents() {
        return registerAttributesEvents;
    }

    public Set<String> getEvents() {
        return events;
    }

    public Map<String, ArrayList> getCompositeCodeEventsMap() {
        return compositeCodeEventsMap;
    }

    public Set<String> getMetricEvents() {
        return metricEvents;
    }

    /** "ALL" sends every event, the listed ones batched; anything else only the listed ones. */
    public String getMetricEventsType() {
        return metricEventsType;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public boolean getStudyShown() {
        return studyShown;
    }

    public void setStudyShown(boolean studyShown) {
        this.studyShown = studyShown;
    }

    public boolean isScreenshotMode() {
        return screenshotMode;
    }

    public Activity getResumedActivity() {
        return activityCallback.getActivity();
    }

    public HashSet<Fragment> getCurrentFragments() {
        return activityCallback.getFragments();
    }

    /** "NATIVE" unless a host wrapper (another framework) sets its own name and tracks its pages. */
    public String getFramework() {
        return framework;
    }

    public void setFramework(String framework) {
        this.framework = framework;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public static void trackPage(String page) {
        // Only stores the name; getCurrentPage returns it until the next call.
        getInstance().currentPage = page;
    }

    public ElementSearchTask getElementSearchTask() {
        return elementSearchTask;
    }

    public void setElementSearchTask(ElementSearchTask elementSearchTask) {
        this.elementSearchTask = elementSearchTask;
    }

    public PlotlineDatabase getDb() {
        return db;
    }
}
