/*
 * Keeps flows indexed by id and by triggering event, attaches steps to a flow once they arrive,
 * and walks through them by index. Tracked events reach handleEvents, which shows the current step
 * of the first flow waiting for one of them. nextStep advances the index and either shows the next
 * step at once or leaves it waiting for its own event. A step with an elementId is handed to an
 * ElementSearchTask, which waits for the element to appear; a step without one goes straight to
 * ViewHelper. A flow answers no event until setFlowSteps gives it steps, because currentStep is
 * null while steps is null.
 */
package so.plotline.insights.Stores;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dispatch.EventDispatcher;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.ViewHelper;

/**
 * The flows of the config and of journeys. A flow's steps come with its trigger answer; each step
 * shows when its "triggerEvent" is tracked, or at once after the step before when it names none.
 */
public class FlowStore {
    public final Map<String, FlowModel> flows = new HashMap<>();
    /** Flow ids by the events that trigger them. */
    public final Map<String, Set<String>> eventFlows = new HashMap<>();

    public void addFlows(JSONArray list) {
        Campaign.index(list, flows, eventFlows, FlowModel::new);
    }

    /**
     * Ids that addFlows never indexed are ignored. Otherwise the steps are replaced and the index
     * resets to 0, so a flow that was finished or midway starts again.
     */
    public void setFlowSteps(String flowId, String journeyId, JSONArray steps) {
        FlowModel flow = flows.get(flowId);
        if (flow != null) {
            flow.journeyId = journeyId;
            flow.steps = steps;
            flow.currentStep = 0;
        }
    }

    /** Shows the current step of the first flow that waits for one of these events. */
    public void handleEvents(Context context, Set<String> events) {
        // First means first in HashMap iteration order, which does not follow insertion order.
        for (FlowModel flow : flows.values()) {
            JSONObject step = currentStep(flow);
            // Flows with no steps, or past their last step, give null here and are skipped.
            if (step != null && events.contains(step.optString("triggerEvent"))) {
                showStep(context, flow, step);
                return;
            }
        }
    }

    /** Moves the flow on; past its last step the flow is done. */
    public void nextStep(Context context, FlowModel flow) {
        // Example: with three steps and currentStep 2, the increment gives 3 and optJSONObject
        // returns null. steps is then cleared, so the flow answers no event until setFlowSteps
        // runs again.
        flow.currentStep++;
        JSONObject step = currentStep(flow);
        if (step == null) {
            flow.steps = null;
        } else if (step.optString("triggerEvent").isEmpty()) {
            showStep(context, flow, step);
        }
    }

    /** A journey's flow shows once: it leaves the event index. */
    public void onJourneyFlow(String flowId) {
        // Only the event index changes. The flow stays in flows with its steps, and empty sets
        // stay in the map.
        eventFlows.values().forEach(ids -> ids.remove(flowId));
    }

    private static JSONObject currentStep(FlowModel flow) {
        // optJSONObject returns null for an index past the end, which is how the end of a flow is
        // detected.
        return flow.steps == null ? null : flow.steps.optJSONObject(flow.currentStep);
    }

    private static void showStep(Context context, FlowModel flow, JSONObject step) {
        // When no activity is returned, nothing shows and the index does not move, so a later
        // matching event can show the same step.
        Activity activity = EventDispatcher.getValidActivity(context);
        if (activity == null) {
            return;
        }
        if (step.optString("elementId").isEmpty()) {
            ViewHelper.getShared().show(activity, flow, step, null);
        } else {
            new ElementSearchTask(activity, flow, step).start();
        }
    }
}
