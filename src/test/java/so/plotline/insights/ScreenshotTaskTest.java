/*
 * Drives ScreenshotTask in a launched example host. It checks that the floating button uploads a
 * PNG and then posts element data under the key the server returned. It checks that the element
 * scan keeps only views that have an id and a nonzero size, marking PlotlineWidget views and views
 * inside fragments. It also checks that a task given no bitmap ends with the failure toast.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import example.ExampleHostActivity;
import so.plotline.insights.Tasks.ScreenshotTask;

public class ScreenshotTaskTest extends HostTest {
    /**
     * Gives its fragment a single view with android.R.id.summary, so the scan reports that view
     * with the fragment's simple class name as clientFragmentId.
     */
    public static class PanelFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View panel = new View(getContext());
            panel.setId(android.R.id.summary);
            return panel;
        }
    }

    @Test
    public void theCaptureButtonUploadsTheScreenshotAndItsElements() throws Exception {
        ExampleHostActivity host = launch();
        View button = host.findViewById(R.id.plotlinefloatingbutton);
        button.performClick();
        // The data post must carry the key that the /screenshots reply returned, so once it
        // arrives both requests are done.
        waitFor(() -> !received("/screenshots/data").isEmpty());
        JSONObject upload = received("/screenshots").get(0);
        JSONObject data = received("/screenshots/data").get(0);
        // The server sets png only when the first eight uploaded bytes are the PNG signature.
        assertTrue(upload.getBoolean("png"));
        assertEquals(upload.getString("key"), data.getString("key"));
        assertEquals(host.getLocalClassName(), data.getString("page"));
        assertEquals("PORTRAIT", data.getString("orientation"));
        assertEquals(1, data.getJSONArray("elements").length());
        assertEquals("button1", data.getJSONArray("elements").getJSONObject(0).getString("clientElementId"));
        // The capture is also written to the app's files directory under this fixed name.
        assertTrue(new File(host.getFilesDir(), "lumcsbtjdersaxql.png").exists());
        assertEquals("Screenshot Capture Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void positionsSkipViewsWithoutIdOrSizeAndFlagWidgetsAndFragments() {
        ExampleHostActivity host = launch();
        FrameLayout content = host.findViewById(android.R.id.content);
        // This view has no id, so the scan must skip it.
        content.addView(new View(host), new FrameLayout.LayoutParams(50, 50));
        View empty = new View(host);
        empty.setId(android.R.id.empty);
        // This view has an id but a 0x0 size, so it is skipped as well.
        content.addView(empty, new FrameLayout.LayoutParams(0, 0));
        PlotlineWidget widget = new PlotlineWidget(host);
        widget.setId(android.R.id.widget_frame);
        widget.addView(new View(host));
        content.addView(widget, new FrameLayout.LayoutParams(50, 50));
        // commitNow attaches the fragment's view at once, before the layout wait and the scan.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PanelFragment()).commitNow();
        // Sizes exist only after a layout pass, so the scan has to wait for it.
        waitFor(() -> widget.getWidth() > 0);

        Map<String, JSONObject> elements = new HashMap<>();
        // The callback gets the positions as a JSONArray, keyed here by clientElementId, which
        // matches the id's resource entry name.
        ScreenshotTask.sendElementPositions(host, positions -> {
            for (int i = 0; i < positions.length(); i++) {
                elements.put(positions.optJSONObject(i).optString("clientElementId"), positions.optJSONObject(i));
            }
        });
        // Exactly three ids remain: the id-less view, the zero-size view and the widget's id-less
        // child are all dropped.
        assertEquals(java.util.Set.of("button1", "widget_frame", "summary"), elements.keySet());
        assertTrue(elements.get("widget_frame").optBoolean("isWidget"));
        assertFalse(elements.get("button1").optBoolean("isWidget"));
        assertEquals("PanelFragment", elements.get("summary").optString("clientFragmentId"));
        // optString returns "" for an absent key too, so a view outside any fragment passes
        // whether the field is missing or empty.
        assertEquals("", elements.get("button1").optString("clientFragmentId"));
    }

    @Test
    public void aMissingBitmapGivesTheFailureToast() {
        // A one-element array lets the lambda set the flag.
        boolean[] done = {false};
        // The bitmap argument is null, and the callback runs once the task finishes, even when the
        // capture fails.
        new ScreenshotTask(launch(), () -> done[0] = true, null, new JSONArray()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> done[0]);
        assertEquals("Screenshot Capture Failed", ShadowToast.getTextOfLatestToast());
    }
}
