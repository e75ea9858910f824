/*
 * Lifecycle callbacks that keep the last resumed activity, record it as a page, attach the view
 * helper, and install a back-press handler that first closes any showing overlay. Resume and pause
 * both ignore PlotlinePushActivity, so it never becomes the current activity and never dismisses
 * overlays. Pausing dismisses a showing overlay and stops any element search task. The stored
 * activity is shared with getFragments, which supplies the fragments passed when an overlay is
 * dismissed.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.DebugHelper;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Assigned only in handleResume and never cleared here, so it can still point to an activity
     * that has since paused or been destroyed.
     */
    public Activity currentActivity;

    /**
     * Holds the one callback installed, so the next resume can remove it before adding a new one.
     */
    private OnBackPressedCallback backPressedCallback;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity) {
            return;
        }
        handleResume(activity);
    }

    public void handleResume(Activity activity) {
        currentActivity = activity;

        // Track the current page whenever an activity resumes
        if (Plotline.getInstance().getFramework().equals("NATIVE")) {
            // In NATIVE mode the activity's class name is the page; in other modes the page
            // already recorded is tracked again only when it is non-empty.
            Plotline.trackPage(activity.getLocalClassName());
        } else if (!Plotline.getInstance().getCurrentPage().isEmpty()) {
            Plotline.trackPage(Plotline.getInstance().getCurrentPage());
        }

        ViewHelper.attach(activity);

        DebugHelper.log("Activity onResume:" + activity.getLocalClassName());
        if (activity instanceof FragmentActivity) {
            final FragmentActivity fragmentActivity = (FragmentActivity) activity;
            // Each resume of a FragmentActivity replaces the callback added on the previous one.
            if (backPressedCallback != null) {
                backPressedCallback.remove();
            }
            fragmentActivity.getOnBackPressedDispatcher().addCallback(fragmentActivity,
                    backPressedCallback = new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            if (
                                    ViewHelper.getShared().overlay != null
                                    && ViewHelper.getShared().overlay.isShowing()
                            ) {
                                ViewHelper.getShared().overlay.dismiss(getFragments(), null, null, null, null, true, false);
                            }

                            // Disabling itself before calling onBackPressed lets the dispatcher
                            // pass the press to the next handler instead of back into this one; it
                            // is re-enabled 200 ms later.
                            setEnabled(false);
                            fragmentActivity.onBackPressed();
                            new Handler().postDelayed(() -> {
                                try {
                                    setEnabled(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 200);
                        }
                    });
        }
    }

    public Activity getActivity() {
        return currentActivity;
    }

    /**
     * Returns an empty set when there is no current activity or it is not a FragmentActivity.
     */
    public HashSet<Fragment> getFragments() {
        HashSet<Fragment> result = new HashSet<>();

        if (currentActivity != null && currentActivity instanceof FragmentActivity) {
            result.addAll(
                    ((FragmentActivity) currentActivity).getSupportFragmentManager().getFragments()
            );
        }

        return result;
    }



    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (activity instanceof PlotlinePushActivity) {
            return;
        }
        if (
                ViewHelper.getShared().overlay != null
                && ViewHelper.getShared().overlay.isShowing()
        ) {
            ViewHelper.getShared().overlay.dismiss(getFragments(), null, null, null, null, true, false);
        }
        if (Plotline.getInstance().getElementSearchTask() != null) {
            // The search task is stopped with true so that it does not keep running against the
            // activity that is pausing.
            Plotline.getInstance().getElementSearchTask().stop(true);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
