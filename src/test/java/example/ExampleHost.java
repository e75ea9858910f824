package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.dispatch.EventDispatcher;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * Runs the example host under Robolectric (README: mvn test -Dtest=ExampleHost): clicks its button, tracks
 * an event without properties, taps the capture button, then prints the library's log (the config it got among it), what the server stand-in received and
 * what shows on screen. It checks nothing: it is a run, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        idle(2000);
        System.out.println("Initialized: " + Plotline.getInstance().getInitialized());
        host.findViewById(android.R.id.button1).performClick();
        EventDispatcher.trackEvent("App Opened");
        idle(500);
        host.findViewById(so.plotline.insights.R.id.plotlinefloatingbutton).performClick();
        idle(2500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("On screen, the study dialog:");
            for (View view : ScreenshotTask.flattenViews(dialog.getWindow().getDecorView())) {
                if (view instanceof TextView) {
                    System.out.println("  " + ((TextView) view).getText());
                }
            }
        }
        try (InputStream in = new URL(System.getProperty("plotline.server") + "/received").openStream()) {
            System.out.println("The server stand-in received: " + new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
