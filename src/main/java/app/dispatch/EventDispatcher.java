/*
 * Routes each tracked event through the SDK singleton. Events that arrive before initialization
 * are parked, and nothing else runs for them. Otherwise, the event name plus any composite events
 * matched from its properties form a set of encountered names. That set drives attribute
 * registration, the flow store, metric reporting, a background log task, and the lookup of
 * studies, flows and journeys keyed by event name. The matching campaigns pass through
 * Campaign.filterEligible and then go out in one trigger request. The response installs flow
 * steps, enters a journey with its next flow, or schedules a study dialog on an activity that is
 * started or resumed.
 */
package app.dispatch;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventLogTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ActivityHelper;
import so.plotline.insights.Helpers.EventHelper;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.EventModel;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Models.JourneyModel;
import so.plotline.insights.Models.QuestionParser;
import so.plotline.insights.Models.StudyModel;
import so.plotline.insights.Network.NetworkClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.CompositeEventHelper;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventSenderTask;

public class EventDispatcher {

    public static void trackEvent(String name, JSONObject properties, Context activity) {
        // Properties are sanitized before the initialization check, so events parked for replay
        // carry the sanitized object too.
        properties = EventHelper.sanitizeProperties(properties);

        // Until the singleton reports itself initialized, the event goes only to the pre-init
        // queue, and none of the stores or settings below are read.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitEvent(name, properties);
            return;
        }

        Plotline plotline = Plotline.getInstance();
        // The set always starts with the raw event name; composite matches are added to it, so a
        // matched name equal to one already present is not counted twice.
        Set<String> encounteredEvents = new HashSet<>();
        encounteredEvents.add(name);

        // Only names not yet known are registered, and only when attribute registration is on; a
        // null properties object registers the name with an empty key list.
        if (plotline.shouldRegisterAttributesEvents() && !plotline.getEvents().contains(name)) {
            ArrayList<String> attribNames = new ArrayList<>();
            if (properties != null) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    attribNames.add(keys.next());
                }
            }
            NetworkClient.registerEvent(name, attribNames, null, null);
        }

        // Composite matching needs both properties and a non-empty composite map. If "purchase"
        // has composite items and the helper matches a derived name from the properties, every
        // later lookup runs for both names.
        if (properties != null && plotline.getCompositeCodeEventsMap().size() > 0) {
            ArrayList compositeItems;
            if ((compositeItems = plotline.getCompositeCodeEventsMap().get(name)) != null && compositeItems.size() > 0) {
                encounteredEvents.addAll(CompositeEventHelper.matchCompositeEvents(compositeItems, properties));
            }
        }

        // The flow store sees the full encountered set before metrics are sent and campaigns are
        // looked up.
        plotline.getFlowStore().handleEvents(activity, encounteredEvents);

        // First prepare Metric Events
        if (plotline.getMetricEventsType().equals("ALL") || plotline.getMetricEvents().size() > 0) {
            JSONArray metricEventsData = new JSONArray();
            try {
                for (String n : encounteredEvents) {
                    JSONObject obj = new JSONObject();
                    obj.put("eventName", n);
                    // Properties are attached only to the entry for the original event; composite
                    // names are sent with just their name.
                    if (properties != null && name.equals(n)) {
                        obj.put("properties", properties);
                    }

                    // Names in the metric list are batched into one sendMetricEvents call, and
                    // other names are queued one by one only in "ALL" mode. With type "ALL" and
                    // metric list [a], the encountered set {a, b} batches a and enqueues b.
                    if (plotline.getMetricEvents().contains(n)) {
                        metricEventsData.put(obj);
                    } else if (plotline.getMetricEventsType().equals("ALL")) {
                        EventSenderTask.enqueue(new EventModel(obj));
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop early, but entries batched before it are still
                // sent below.
                e.printStackTrace();
            }

            if (metricEventsData.length() > 0) {
                NetworkClient.sendMetricEvents(metricEventsData);
            }
        }

        // The log task receives the full encountered set and runs on the shared thread pool, not
        // on the caller's thread.
        new EventLogTask(name, encounteredEvents, properties).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Studies, flows and journeys are each gathered as a union over every encountered name, so
        // an id reached through two names appears once.
        Set<String> eligibleStudies = new HashSet<>();
        for (String n : encounteredEvents) {
            Set<String> ids;
            if (plotline.getStudyStore().eventStudies.containsKey(n) && (ids = plotline.getStudyStore().eventStudies.get(n)) != null) {
                eligibleStudies.addAll(ids);
            }
        }

        Set<String> eligibleFlows = new HashSet<>();
        for (String n : encounteredEvents) {
            Set<String> ids;
            if (plotline.getFlowStore().eventFlows.containsKey(n) && (ids = plotline.getFlowStore().eventFlows.get(n)) != null) {
                eligibleFlows.addAll(ids);
            }
        }

        Set<String> eligibleJourneys = new HashSet<>();
        for (String n : encounteredEvents) {
            Set<String> ids;
            if (plotline.getJourneyStore().eventJourneys.containsKey(n) && (ids = plotline.getJourneyStore().eventJourneys.get(n)) != null) {
                eligibleJourneys.addAll(ids);
            }
        }

        // Candidates are collected as flows first, then studies, then journeys; an id whose model
        // is absent from its store is skipped.
        List<Campaign> eligibleCampaigns = new ArrayList<>();
        if (eligibleFlows.size() > 0) {
            for (String id : eligibleFlows) {
                FlowModel campaign;
                // Element flows are not triggered from events
                if ((campaign = plotline.getFlowStore().flows.get(id)) != null && !campaign.flowType.equals("ELEMENT")) {
                    eligibleCampaigns.add(campaign);
                }
            }
        }
        if (eligibleStudies.size() > 0) {
            for (String id : eligibleStudies) {
                StudyModel campaign;
                if ((campaign = plotline.getStudyStore().studies.get(id)) != null) {
                    eligibleCampaigns.add(campaign);
                }
            }
        }
        if (eligibleJourneys.size() > 0) {
            for (String id : eligibleJourneys) {
                JourneyModel campaign;
                if ((campaign = plotline.getJourneyStore().journeys.get(id)) != null) {
                    eligibleCampaigns.add(campaign);
                }
            }
        }
        // The original name and properties are passed along because the trigger request and any
        // re-run of flow handling need them.
        checkEligibility(eligibleCampaigns, name, encounteredEvents, properties, activity);
    }

    /**
     * Hands the candidates to Campaign.filterEligible and triggers only the list it reports as
     * eligible. An empty input skips the filter entirely. An empty eligible list ends the
     * callback. Exceptions from triggering are printed and do not leave the callback.
     */
    public static void checkEligibility(List<Campaign> eligibleCampaigns, String eventName, Set<String> encounteredEvents, JSONObject properties, Context activity) {
        if (eligibleCampaigns.size() > 0) {
            DebugHelper.log("Eligibility check start with " + eligibleCampaigns.size() + " campaigns");

            Campaign.filterEligible(eligibleCampaigns, (eligible, otherCampaigns) -> {
                if (eligible.size() == 0) {
                    return;
                }
                try {
                    DebugHelper.log("Campaign Trigger start with " + eligible.size() + " campaigns");
                    triggerCampaigns(eligible, eventName, encounteredEvents, properties, activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Sends one trigger request for all eligible campaigns and acts on the single campaignType in
     * the response. First, each id under newJourneysNotEntered or newFlowsNotShown emits its own
     * "Plotline Control Group Assigned" internal event. A missing required field anywhere throws a
     * JSONException, which ends handling of the response.
     */
    public static void triggerCampaigns(List<Campaign> eligibleCampaigns, String name, Set<String> encounteredEvents, JSONObject properties, Context context) {


        if (eligibleCampaigns.isEmpty()) {
            return;
        }

        NetworkClient.requestCampaignTrigger(eligibleCampaigns, name, properties,
                response -> {
                    try {
                        JSONObject dataJson = response.getJSONObject("data");
                        String campaignType = dataJson.getString("campaignType");
                        DebugHelper.log("Campaign trigger response received with " + campaignType);

                        if (dataJson.has("newJourneysNotEntered")) {
                            JSONArray newJourneys = dataJson.getJSONArray("newJourneysNotEntered");
                            for (int i=0; i<newJourneys.length(); i++) {
                                JSONObject data = new JSONObject();
                                data.put("journeyId", newJourneys.getString(i));
                                EventHelper.trackInternalEvent("Plotline Control Group Assigned", data, null);
                            }
                        }

                        if (dataJson.has("newFlowsNotShown")) {
                            JSONArray newFlows = dataJson.getJSONArray("newFlowsNotShown");
                            for (int i=0; i<newFlows.length(); i++) {
                                JSONObject data = new JSONObject();
                                data.put("flowId", newFlows.getString(i));
                                EventHelper.trackInternalEvent("Plotline Control Group Assigned", data, null);
                            }
                        }

                        switch (campaignType) {
                            case "FLOW":
                                JSONObject flowDataJson = dataJson.getJSONObject("flowData");
                                String flowId = flowDataJson.getString("flowId");
                                String journeyId = null;
                                // A journeyId marks the flow as a journey flow before its steps
                                // are stored under that id; without one, the steps are stored with
                                // a null journey id.
                                if (flowDataJson.has("journeyId")) {
                                    journeyId = flowDataJson.getString("journeyId");
                                    Plotline.getInstance().getFlowStore().onJourneyFlow(flowId);
                                }
                                JSONArray flowSteps = flowDataJson.getJSONArray("flowSteps");
                                Plotline.getInstance().getFlowStore().setFlowSteps(flowId, journeyId, flowSteps);
                                // The flow store handles the same encountered events again after
                                // the new steps are set, so the flow just received is checked
                                // against the events that triggered it.
                                Plotline.getInstance().getFlowStore().handleEvents(context, encounteredEvents);
                                if (flowDataJson.has("labels")) {
                                    // Labels are applied only when the flow is already in the
                                    // store; otherwise they are dropped.
                                    Campaign flow = Plotline.getInstance().getFlowStore().flows.get(flowId);
                                    if (flow != null) {
                                        flow.labels = flowDataJson.getJSONObject("labels");
                                    }
                                }
                                break;
                            case "JOURNEY":
                                // Enter the journey and add its next flow
                                JSONObject nextFlow = dataJson.getJSONObject("journeyData").getJSONObject("nextFlow");
                                String nextJourneyId = nextFlow.getString("journeyId");
                                Plotline.getInstance().getJourneyStore().enterJourney(nextJourneyId);
                                // addFlows takes an array, so the single next-flow object is
                                // wrapped in a one-element JSONArray.
                                JSONArray flowData = new JSONArray();
                                flowData.put(nextFlow);
                                Plotline.getInstance().getFlowStore().addFlows(flowData);
                                break;
                            case "STUDY":
                                JSONObject studyDataJson = dataJson.getJSONObject("studyData");
                                String studyId = studyDataJson.getString("studyId");
                                Boolean showThankYouScreen = studyDataJson.getBoolean("showThankYouScreen");
                                // This default text is kept when showThankYouScreen is false; when
                                // it is true, thankYouScreenText must be present or the
                                // JSONException ends handling.
                                String thankYouScreenText = "Thanks for your input!";
                                if (showThankYouScreen)
                                    thankYouScreenText = studyDataJson.getString("thankYouScreenText");
                                List questionModels = QuestionParser.parseList(studyDataJson.getJSONArray("questions"));

                                // A study with no parsed questions is dropped: the return leaves
                                // the response callback before anything is scheduled.
                                if (questionModels.size() == 0) {
                                    return;
                                }

                                // hidePlotline stays false unless the field is present and true.
                                Boolean pl = false;
                                if (studyDataJson.has("hidePlotline") && studyDataJson.getBoolean("hidePlotline"))
                                    pl = true;

                                // The delay is required and is passed unchanged to DelayedTask.
                                int delay = studyDataJson.getInt("delay");

                                if (studyDataJson.has("labels")) {
                                    StudyModel model = Plotline.getInstance().getStudyStore().studies.get(studyId);
                                    if (model != null) {
                                        model.labels = studyDataJson.getJSONObject("labels");
                                    }
                                }

                                // Final copies are needed because the delayed lambda captures
                                // them.
                                final String thankYouText = thankYouScreenText;
                                final Boolean hidePlotline = pl;
                                // The activity is resolved when the delay ends, not when the
                                // response arrives, so a screen change during the wait is taken
                                // into account.
                                new DelayedTask(() -> {
                                    Activity a = getValidActivity(context);
                                    // Nothing is shown if no usable activity is found or a study
                                    // has already been shown. The flag is set before the questions
                                    // are prepared, so a second scheduled study is blocked even
                                    // while the first is still loading.
                                    if (a == null || Plotline.getInstance().getStudyShown()) {
                                        return;
                                    }

                                    try {
                                        StudyDialog studyDialog = StudyDialog.create(a, studyId, questionModels, showThankYouScreen, thankYouText, hidePlotline);
                                        Plotline.getInstance().setStudyShown(true);
                                        // The dialog is shown, and "Plotline Study Shown" is
                                        // tracked, only once prepareQuestions calls back. The
                                        // labels come from the stored StudyModel, which may have
                                        // been updated from this response above.
                                        ActivityHelper.prepareQuestions(a, questionModels, () -> {
                                            try {
                                                studyDialog.show();
                                                StudyModel studyModel = Plotline.getInstance().getStudyStore().studies.get(studyId);
                                                JSONObject labels = null;
                                                if (studyModel != null) {
                                                    labels = studyModel.labels;
                                                }
                                                JSONObject data = new JSONObject();
                                                data.put("studyId", studyId);
                                                EventHelper.trackInternalEvent("Plotline Study Shown", data, labels);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, delay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            default:
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity. A null
     * context, a plain Context, or a chain that ends without an Activity returns null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * A null context falls back to the resumed activity held by the singleton, which also goes
     * through findActivity.
     */
    public static Activity getValidActivity(Context context) {
        Activity a;
        if (context != null) {
            a = findActivity(context);
        } else {
            a = findActivity(Plotline.getInstance().getResumedActivity());
        }
        // A FragmentActivity that is neither resumed nor started is not usable
        if (a != null && (a instanceof FragmentActivity) && (
                ((FragmentActivity) a).getLifecycle().getCurrentState() != Lifecycle.State.RESUMED
                        &&
                        ((FragmentActivity) a).getLifecycle().getCurrentState() != Lifecycle.State.STARTED
        )
        ) {
            // For example, a FragmentActivity in the CREATED state is rejected, while a
            // non-fragment Activity is returned whatever its state.
            return null;
        } else {
            return a;
        }
    }

    /**
     * With a null context, any study this event triggers later falls back to the resumed activity.
     */
    public static void trackEvent(String eventName) {
        trackEvent(eventName, null, null);
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        trackEvent(eventName, properties, null);
    }
}
