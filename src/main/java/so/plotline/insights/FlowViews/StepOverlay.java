/*
 * Builds a dark panel holding a flow step's text and a Next button, and adds itself to the
 * activity's content frame in its constructor, so creating it shows it. Next fades the panel out
 * and then asks the FlowStore for the flow's next step. dismiss also serves cancellation, where
 * the panel is removed without advancing. isShowing only checks whether the panel is still
 * attached.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowModel;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/** One flow step's text over the activity, below the step's element when there is one, else centred. */
public class StepOverlay extends LinearLayout {
    public StepOverlay(Activity activity, FlowModel flow, JSONObject step, View element) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF263238);
        int padding = (int) DisplayUtils.dpToPx(12);
        setPadding(padding, padding, padding, padding);
        TextView text = new TextView(activity);
        text.setText(step.optString("text"));
        text.setTextColor(Color.WHITE);
        addView(text);
        Button next = new Button(activity);
        next.setText(R.string.plotline_next);
        // Passed as not cancelled and animated, so nextStep runs only after the 150 ms fade ends
        // and the panel has left its parent.
        next.setOnClickListener(v -> dismiss(Plotline.getInstance().getCurrentFragments(), flow.id, step.optString("id"), "NEXT",
                () -> Plotline.getInstance().getFlowStore().nextStep(activity, flow), false, true));
        addView(next);

        FrameLayout content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, element == null ? Gravity.CENTER : Gravity.TOP | Gravity.START);
        if (element != null) {
            RectF bounds = DisplayUtils.getViewBounds(element);
            RectF contentBounds = DisplayUtils.getViewBounds(content);
            // Margins are the element's screen bounds minus the content frame's; e.g. an element
            // bottom of 600 and a frame top of 80 give a top margin of 520, just below the
            // element.
            params.leftMargin = (int) (bounds.left - contentBounds.left);
            params.topMargin = (int) (bounds.bottom - contentBounds.top);
        }
        content.addView(this, params);
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    /**
     * A cancelled step (back press, pause) stays the flow's current one and shows again on its event;
     * otherwise then runs once the step is gone. The rest goes to the log.
     */
    public void dismiss(Set<Fragment> fragments, String flowId, String stepId, String action, Runnable then, boolean cancelled, boolean animate) {
        DebugHelper.log("Flow " + flowId + " step " + stepId + " dismissed: " + action + " over " + fragments.size() + " fragments");
        Runnable remove = () -> {
            // The parent check makes any later removal a no-op, so then runs at most once even if
            // dismiss is called again during the fade.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
                if (!cancelled && then != null) {
                    then.run();
                }
            }
        };
        if (animate) {
            animate().alpha(0).setDuration(150).withEndAction(remove).start();
        } else {
            remove.run();
        }
    }
}
