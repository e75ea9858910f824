/*
 * Screen size, on-screen view bounds and dp conversion, used to place flow overlays and to report
 * web view offsets.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.View;

public class DisplayUtils {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The view's bounds on screen. */
    public static RectF getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Width and height are the view's laid-out size, so a view not yet laid out gives a
        // zero-size rect at its position.
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static float dpToPx(float dp) {
        // Uses the system density, e.g. 12 dp at density 2.0 gives 24 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
