/*
 * Keeps one web view, which hasWebView finds as the first WebView in the resumed activity's
 * flattened view tree, and reads the page's elements with ids through a script. hasWebView must
 * run before requestElementPositions, which uses the stored view. The script result comes back as
 * a JSON string literal, so it is unwrapped and parsed, turned into ElementSearchObjects, and
 * handed to the listener with the web view's screen bounds in three calls.
 */
package so.plotline.insights.Helpers;

import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

/** The web view of the resumed activity and the elements with ids inside its page. */
public class WebViewHelper {
    private static final WebViewHelper instance = new WebViewHelper();
    /** Positions in CSS pixels, shaped as sendElementPositions reports views. */
    private static final String SCRIPT = "JSON.stringify(Array.prototype.map.call(document.querySelectorAll('[id]'),"
            + "function(e){var r=e.getBoundingClientRect();return {clientElementId:e.id,clientFragmentId:'',isWidget:false,"
            + "position:{x:Math.round(r.left),y:Math.round(r.top),width:Math.round(r.width),height:Math.round(r.height)}};}))";
    public WebView webView;

    public interface WebViewElementsListener {
        void onLayoutOffsets(RectF webviewLayoutOffsets);

        void onElementsFound(List<ElementSearchObject> objects);

        void onElementsReady(JSONArray webviewElements);
    }

    public static WebViewHelper getInstance() {
        return instance;
    }

    /** Finds the resumed activity's web view and keeps it in webView. */
    public static boolean hasWebView() {
        // Cleared first so that a web view from an earlier activity is not reported when none is
        // found now.
        instance.webView = null;
        if (Plotline.getInstance().getResumedActivity() != null) {
            for (View view : ScreenshotTask.flattenViews(Plotline.getInstance().getResumedActivity().getWindow().getDecorView())) {
                if (view instanceof WebView) {
                    instance.webView = (WebView) view;
                    break;
                }
            }
        }
        return instance.webView != null;
    }

    /** Runs the script in the web view; the listener gets its offsets, the elements found, then their positions. */
    public static void requestElementPositions(WebViewElementsListener listener) {
        WebView webView = instance.webView;
        // evaluateJavascript calls back on the main thread with the script's value encoded as
        // JSON, so a string result arrives quoted.
        webView.evaluateJavascript(SCRIPT, result -> {
            JSONArray elements = null;
            List<ElementSearchObject> found = new ArrayList<>();
            try {
                // The tokener unquotes the string, e.g. "\"[...]\"" becomes "[...]", before the
                // array is parsed; a result that is not a string makes the cast throw, which is
                // caught below.
                elements = new JSONArray((String) new JSONTokener(result).nextValue());
                for (int i = 0; i < elements.length(); i++) {
                    JSONObject element = elements.getJSONObject(i);
                    found.add(new ElementSearchObject(element.getString("clientElementId"), element.getJSONObject("position")));
                }
            } catch (Exception e) {
                DebugHelper.log("Web view elements not read: " + e);
            }
            // All three listener calls happen even after a failure, with found possibly partial or
            // empty and elements null if the array was never parsed.
            listener.onLayoutOffsets(DisplayUtils.getViewBounds(webView));
            listener.onElementsFound(found);
            listener.onElementsReady(elements);
        });
    }
}
