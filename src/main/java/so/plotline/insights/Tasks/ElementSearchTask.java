/*
 * Polls the main thread for a flow step's target view and passes it to ViewHelper once found. Only
 * one search runs at a time: start stops the search recorded on the library instance, then records
 * itself. run reposts itself until the element appears or 30 tries have passed.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;

import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.ViewHelper;

/** Looks for a flow step's element in the activity every 100 ms, for 3 s at most. */
public class ElementSearchTask implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final FlowModel flow;
    private final JSONObject step;
    /**
     * Set on each try; stop reads it to decide whether to show the step.
     */
    private View element;
    private int tries;

    public ElementSearchTask(Activity activity, FlowModel flow, JSONObject step) {
        this.activity = activity;
        this.flow = flow;
        this.step = step;
    }

    /** Replaces the search that runs, if any. */
    public void start() {
        // The old search is stopped with cancelled true, so it stops polling without showing its
        // step.
        if (Plotline.getInstance().getElementSearchTask() != null) {
            Plotline.getInstance().getElementSearchTask().stop(true);
        }
        Plotline.getInstance().setElementSearchTask(this);
        // The first try runs on a later turn of the main loop, not inside start.
        handler.post(this);
    }

    @Override
    public void run() {
        element = ElementHelper.findElementById(activity, null, step.optString("elementId"));
        // The counter rises only on misses. Thirty misses 100 ms apart end the search after about
        // 3 s, with element null, so stop shows nothing.
        if (element != null || ++tries >= 30) {
            stop(false);
        } else {
            handler.postDelayed(this, 100);
        }
    }

    /** Ends the search; unless cancelled, the step shows at the element found, if any. */
    public void stop(boolean cancelled) {
        // Removes any pending repost, so the loop ends whether stop is called from run or by a
        // newer search.
        handler.removeCallbacks(this);
        if (!cancelled && element != null) {
            ViewHelper.getShared().show(activity, flow, step, element);
        }
    }
}
