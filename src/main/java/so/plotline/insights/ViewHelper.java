/*
 * Places the library's UI on the host's activities. The shared instance tracks one flow step
 * overlay and replaces the showing one when a new step arrives. attach adds the capture button,
 * but only in screenshot mode. A tap first asks ScreenshotTask for the element positions. Then a
 * ScreenshotTask built from those positions and a bitmap of the window runs on the thread pool,
 * with a callback that makes the button visible again.
 */
package so.plotline.insights;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONObject;

import so.plotline.insights.FlowViews.StepOverlay;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Tasks.ScreenshotTask;

/** The flow step and, in screenshot mode, the capture button over the host's activities. */
public class ViewHelper {
    /**
     * Built eagerly, so getShared never returns null and every caller shares the same overlay
     * field.
     */
    private static final ViewHelper shared = new ViewHelper();
    /** The last flow step shown. */
    public StepOverlay overlay;

    public static ViewHelper getShared() {
        return shared;
    }

    /** Called on every resume. */
    public static void attach(Activity activity) {
        // The id check keeps a repeated resume from adding a second button.
        if (Plotline.getInstance().isScreenshotMode() && activity.findViewById(R.id.plotlinefloatingbutton) == null) {
            addCaptureButton(activity);
        }
    }

    /** Shows a flow step in place of the one showing, next to element when given. */
    public void show(Activity activity, FlowModel flow, JSONObject step, View element) {
        // Only a showing overlay is dismissed, with reason REPLACED. The field is overwritten
        // either way, so only the newest step is kept.
        if (overlay != null && overlay.isShowing()) {
            overlay.dismiss(Plotline.getInstance().getCurrentFragments(), null, null, "REPLACED", null, true, false);
        }
        overlay = new StepOverlay(activity, flow, step, element);
    }

    /** A tap hides the button, collects the element positions, captures the window and uploads both. */
    private static void addCaptureButton(Activity activity) {
        Button button = new Button(activity);
        button.setId(R.id.plotlinefloatingbutton);
        button.setText(R.string.plotline_capture);
        button.setOnClickListener(v -> {
            // Hidden before the capture, so the button is not drawn into the bitmap.
            button.setVisibility(View.GONE);
            // capture runs inside the positions callback, so the bitmap is taken after the
            // positions are gathered. It is null if the decor view has no size yet.
            ScreenshotTask.sendElementPositions(activity, positions -> new ScreenshotTask(activity,
                    () -> button.setVisibility(View.VISIBLE), capture(activity.getWindow().getDecorView()), positions)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        });
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** Null while the view has no size. */
    private static Bitmap capture(View view) {
        // Example: a 1080 by 0 view returns null here, where createBitmap would throw on a zero
        // dimension.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        // ARGB_8888 takes four bytes per pixel, so a 1080 by 2400 window needs about 10 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view hierarchy into the bitmap on the calling thread.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
