/*
 * Posts the callback to the activity's UI thread, running it at once when already there; the
 * question list goes unused.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;

import java.util.List;

public class ActivityHelper {
    /** Questions have nothing to load: the callback runs on the UI thread. */
    public static void prepareQuestions(Activity activity, List questions, Runnable callback) {
        activity.runOnUiThread(callback);
    }
}
