/*
 * Finds a showing dialog among the fragments that Plotline's activity callback tracks, returning
 * the first match in set iteration order.
 */
package so.plotline.insights.FlowViews;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import so.plotline.insights.Plotline;

public class PlotlineInternal {
    /** A dialog fragment among the current fragments whose dialog shows, or null. */
    public static DialogFragment getVisibleDialog() {
        for (Fragment f : Plotline.getInstance().getCurrentFragments()) {
            // A dialog fragment whose dialog is null or not showing is skipped, so only one
            // actually on screen counts.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }
}
