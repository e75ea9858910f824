/*
 * One end-to-end run that prints what it sees instead of asserting. It launches the host, clicks
 * its button and tracks App Opened. It then waits for a study dialog, taps the capture button, and
 * waits until screenshot data reach the test server.
 */
package example;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.dispatch.EventDispatcher;
import so.plotline.insights.HostTest;
import so.plotline.insights.R;

/** Runs the example host (see README) and prints the library's log and what the server stand-in received. */
public class ExampleHost extends HostTest {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console.
        ShadowLog.stream = System.out;
        ExampleHostActivity host = launch();
        host.findViewById(android.R.id.button1).performClick();
        EventDispatcher.trackEvent("App Opened");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("The study dialog shows: " + ShadowDialog.getLatestDialog().isShowing());
        // Requires screenshot mode, since attach adds this button only then; otherwise
        // findViewById returns null here.
        host.findViewById(R.id.plotlinefloatingbutton).performClick();
        waitFor(() -> !received("/screenshots/data").isEmpty());
        System.out.println("The server stand-in received: " + server("GET", "/received"));
    }
}
