/*
 * A plain FrameLayout subclass with both standard view constructors, so a host can create it in
 * code or inflate it from layout XML.
 */
package so.plotline.insights;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view a host puts in its layout to hold the library's content; screenshots flag it as a widget. */
public class PlotlineWidget extends FrameLayout {
    public PlotlineWidget(Context context) {
        super(context);
    }

    public PlotlineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
