/*
 * Checks what campaigns do once triggered, by driving the example host through the main looper.
 * The cases are a study dialog and its answers, a study skipped while another shows, a flow's
 * steps and their dismissal, and a journey that brings in a flow. Dialogs are found through
 * Robolectric's ShadowDialog and flow steps through the shared ViewHelper overlay. Text views are
 * found by walking the view tree with ScreenshotTask.flattenViews.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.dispatch.EventDispatcher;
import example.ExampleHostActivity;
import so.plotline.insights.FlowViews.StepOverlay;
import so.plotline.insights.Tasks.ScreenshotTask;

public class CampaignTriggerTest extends HostTest {
    @Test
    public void aStudyShowsAfterItsDelayAndSendsItsAnswers() throws Exception {
        // The Buy click is what triggers study-feedback, so the dialog comes from the trigger
        // response.
        launch().findViewById(android.R.id.button1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Plotline.getInstance().getStudyShown());
        // The shown event reaches the server asynchronously, after the dialog appears, so it is
        // waited for separately.
        waitFor(() -> eventNames("/events").contains("Plotline Study Shown"));
        find(dialog, "Love it").performClick();
        // Filling every EditText avoids locating the free-text field; the second answer asserted
        // below expects this text.
        for (View view : ScreenshotTask.flattenViews(dialog)) {
            if (view instanceof EditText) {
                ((EditText) view).setText("More colours");
            }
        }
        find(dialog, "Next").performClick();
        assertNotNull(find(dialog, "Thanks for your feedback!"));
        // Answers are sent only after Next. The first body holds both answers in question order.
        waitFor(() -> !received("/studies/answers").isEmpty());
        JSONObject answers = received("/studies/answers").get(0);
        assertEquals("study-feedback", answers.getString("studyId"));
        assertEquals("Love it", answers.getJSONArray("answers").getJSONObject(0).getString("answer"));
        assertEquals("More colours", answers.getJSONArray("answers").getJSONObject(1).getString("answer"));
        // After dismissal the shown flag must return to false, which the next wait checks.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> !Plotline.getInstance().getStudyShown());
    }

    @Test
    public void aStudyArrivingWhileOneShowsIsSkipped() {
        launch().findViewById(android.R.id.button1).performClick();
        // Setting the flag right after the click, before the trigger response arrives, makes the
        // arriving study meet one that is already showing.
        Plotline.getInstance().setStudyShown(true);
        waitFor(() -> !received("/campaigns/trigger").isEmpty());
        // Waits 2.5 s of wall time after the trigger request, with the looper running, so a study
        // shown after a short delay would have appeared by then.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFlowShowsItsStepsUntilABackPressOrPauseAndReportsItsControlGroup() throws Exception {
        ExampleHostActivity host = launch();
        // Tracking Show Tour with the host as context starts flow-welcome.
        EventDispatcher.trackEvent("Show Tour", null, host);
        waitFor(() -> stepShows("Welcome to the tour"));
        assertEquals("growth", Plotline.getInstance().getFlowStore().flows.get("flow-welcome").labels.getString("team"));
        // Next on the overlay moves the flow to its second step.
        find(ViewHelper.getShared().overlay, "Next").performClick();
        waitFor(() -> stepShows("Tap this button"));
        // A back press must dismiss the showing overlay.
        host.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ViewHelper.getShared().overlay.isShowing());

        // Tracking the event again restarts the flow at its first step.
        EventDispatcher.trackEvent("Show Tour", null, host);
        waitFor(() -> stepShows("Welcome to the tour"));
        // this.host is the HostTest controller, not the local activity; pausing it must also
        // dismiss the overlay.
        this.host.pause();
        assertFalse(ViewHelper.getShared().overlay.isShowing());
        // Also expects a control-group event for flow-control, which is a different flow from the
        // one shown.
        waitFor(() -> events("/events").stream().anyMatch(e -> e.optString("eventName").equals("Plotline Control Group Assigned")
                && e.optJSONObject("properties").optString("flowId").equals("flow-control")));
    }

    @Test
    public void aJourneyIsEnteredOnceAndItsFlowShowsOnItsEvent() {
        ExampleHostActivity host = launch();
        // Signed Up enters the journey. That loads flow-journey into the flow store and empties
        // the event's set in the journey index.
        EventDispatcher.trackEvent("Signed Up", null, host);
        waitFor(() -> Plotline.getInstance().getFlowStore().flows.containsKey("flow-journey"));
        assertTrue(Plotline.getInstance().getJourneyStore().eventJourneys.get("Signed Up").isEmpty());
        // Profile Opened is the event that brings up the journey flow's step.
        EventDispatcher.trackEvent("Profile Opened", null, host);
        waitFor(() -> stepShows("Complete your profile"));
        // The flow keeps the id of the journey it came from, set through setFlowSteps.
        assertEquals("journey-onboarding", Plotline.getInstance().getFlowStore().flows.get("flow-journey").journeyId);
    }

    private static boolean stepShows(String text) {
        StepOverlay overlay = ViewHelper.getShared().overlay;
        // overlay stays null until the first step shows, hence the null check.
        return overlay != null && overlay.isShowing() && find(overlay, text) != null;
    }

    /** The view that shows text. */
    private static TextView find(View root, String text) {
        // The text must match exactly, and the first TextView in flattenViews order wins. Buttons
        // count too, since they are TextViews.
        for (View view : ScreenshotTask.flattenViews(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return (TextView) view;
            }
        }
        return null;
    }
}
