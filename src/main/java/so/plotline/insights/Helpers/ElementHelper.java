/*
 * Maps views to element ids by their resource entry names, and searches a view tree for the first
 * view with a given id using ScreenshotTask's flattening.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import so.plotline.insights.Tasks.ScreenshotTask;

public class ElementHelper {
    /** The resource entry name of the view's id, e.g. "button1"; null for a view without one. */
    public static String getElementId(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // Ids generated at runtime have no resource entry and throw NotFoundException, which
            // becomes null.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The first view under root (the activity's window when null) whose element id is id. */
    public static View findElementById(Activity activity, View root, String id) {
        for (View view : ScreenshotTask.flattenViews(root != null ? root : activity.getWindow().getDecorView())) {
            // Calling equals on id rather than on the view's id lets the null ids of unnamed views
            // simply fail to match.
            if (id.equals(getElementId(view))) {
                return view;
            }
        }
        return null;
    }
}
