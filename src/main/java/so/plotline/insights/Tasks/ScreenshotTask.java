/*
 * Captures a screenshot, uploads it and collects the on-screen positions of tagged views.
 * sendElementPositions walks the view tree from the content root, or from a visible dialog's view.
 * For each view with an element id it records the position, size, owning fragment and widget flag.
 * When a WebView is present, it waits for that WebView's element positions, converts them to
 * screen pixels and adds them before handing the combined array to the listener. ScreenshotTask
 * records screen size, page and orientation on the creating thread. Its background step crops the
 * bitmap, writes a PNG and starts an upload, and onPostExecute notifies the listener and shows the
 * result string as a toast.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DisplayUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.ElementHelper;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Network.NetworkClient;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * The String result is a status message, and onPostExecute shows it to the user as a toast.
 */
public class ScreenshotTask extends AsyncTask<Void, Void, String> {
    public Bitmap bitmap;
    public Activity activity;
    public CaptureListener listener;
    public String filePath;
    public int screenHeight;
    public int screenWidth;
    public String currentPage;
    /**
     * Only a landscape configuration overrides this default, so any other orientation value is
     * reported as PORTRAIT.
     */
    public String orientation = "PORTRAIT";
    /**
     * Passed unchanged to saveScreenshotData once the upload returns a key.
     */
    public JSONArray elements;

    public ScreenshotTask(@NonNull Activity activity, @NonNull CaptureListener listener, @Nullable Bitmap bitmap, JSONArray elements) {
        this.activity  = activity;
        this.listener = listener;
        this.elements = elements;
        // A fixed name in the app's internal files directory, so each capture overwrites the
        // previous file.
        filePath = activity.getFilesDir() + "/lumcsbtjdersaxql.png";
        screenHeight = DisplayUtils.getScreenHeight(activity);
        screenWidth = DisplayUtils.getScreenWidth(activity);
        // Read at construction so the upload and saved data use the page shown when the task was
        // created, not when the background work runs.
        currentPage = Plotline.getInstance().getCurrentPage();
        int orientationConstant = activity.getResources().getConfiguration().orientation;
        if (orientationConstant == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
        }
        this.bitmap = bitmap;
    }

    public static void sendElementPositions(@NonNull final Activity activity, @NonNull final PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener){
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        @Nullable DialogFragment overlappingDialog ;
        // If the visible dialog's view is a ViewGroup, only the dialog's views are scanned;
        // otherwise the walk falls back to the activity content.
        if((overlappingDialog=PlotlineInternal.getVisibleDialog()) != null){
             if(overlappingDialog.getView() instanceof ViewGroup){
                 rootView = (ViewGroup) overlappingDialog.getView();
             }
        }
        final JSONArray positions = new JSONArray();
        // flattenViews lists each group before its descendants, so a tagged container and its
        // tagged children are all reported.
        for (int i = 0; i < rootView.getChildCount(); i++) { // views within contentView
            ArrayList<View> views = ScreenshotTask.flattenViews(rootView.getChildAt(i));
            for (int j = 0; j < views.size(); j++) { // views within the particular view
                View view = views.get(j);
                String elementId = ElementHelper.getElementId(view);
                if (elementId != null) {
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    JSONObject position = new JSONObject();
                    try {
                        // Views whose id contains this marker are left out of the positions.
                        if (elementId.contains("plotlinefloatingbutton")) {
                            continue;
                        }
                        String fragmentId = "";
                        // Fragment attribution runs only for the NATIVE framework; in every other
                        // case clientFragmentId stays an empty string.
                        if (Plotline.getInstance().getFramework().equals("NATIVE")) {
                            try {
                                for (Fragment f : Plotline.getInstance().getCurrentFragments()) {
                                    // While a dialog is open, only that dialog's fragment can
                                    // claim the view.
                                    if (overlappingDialog != null && !overlappingDialog.equals(f)) {
                                        continue;
                                    }
                                    // A NavHostFragment is swapped for its primary navigation
                                    // fragment, the destination actually on screen.
                                    if (f instanceof NavHostFragment) {
                                        f = ((NavHostFragment) f).getChildFragmentManager().getPrimaryNavigationFragment();
                                    }
                                    // The lookup inside the fragment must return this exact view
                                    // instance, so a view in another fragment with the same id is
                                    // not claimed. If several fragments match, the last one in the
                                    // list wins.
                                    if (f != null && f.isVisible() &&
                                            f.getView() != null &&
                                            ElementHelper.findElementById(activity, f.getView(), elementId) != null &&
                                            ElementHelper.findElementById(activity, f.getView(), elementId) == view) {
                                        fragmentId = f.getClass().getSimpleName();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        position.put("clientElementId", elementId);
                        position.put("clientFragmentId", fragmentId);
                        if (view instanceof PlotlineWidget) {
                            position.put("isWidget", true);
                        } else {
                            position.put("isWidget", false);
                        }
                        JSONObject clientPosition = new JSONObject();
                        clientPosition.put("x", location[0]);
                        clientPosition.put("y", location[1]);
                        clientPosition.put("width", view.getWidth());
                        clientPosition.put("height", view.getHeight());
                        position.put("position", clientPosition);

                        // there might be an edge case where the height or width is zero but isVisibleToUser returns true
                        // blocking this edge case.
                        if (view.getHeight() == 0 || view.getWidth() == 0){
                            continue;
                        }

                        // Visibility comes from the view's accessibility info, and recycle returns
                        // the node to its pool after the check.
                        AccessibilityNodeInfo accessibilityNodeInfo = AccessibilityNodeInfo.obtain();
                        view.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
                        if (accessibilityNodeInfo.isVisibleToUser()) {
                            positions.put(position);
                        }
                        accessibilityNodeInfo.recycle();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // With a WebView, the listener fires from the asynchronous callback; without one, it fires
        // synchronously with native positions only.
        if (WebViewHelper.hasWebView()) {
            WebViewHelper.requestElementPositions(new WebViewHelper.WebViewElementsListener() {
                @Override
                public void onLayoutOffsets(RectF webviewLayoutOffsets) {
                }

                @Override
                public void onElementsFound(List<ElementSearchObject> objects) {
                }

                @Override
                public void onElementsReady(JSONArray webviewElements) {
                    // add webview positions to @positions
                    if(webviewElements != null){
                        for (int i = 0; i < webviewElements.length(); i++){
                            try {
                                // WebView coordinates arrive in dp relative to the page. They are
                                // converted to pixels and shifted by the WebView's screen bounds.
                                // For example, if dpToPx maps 10 to 20 and the WebView's left edge
                                // is at 50, x becomes 70.
                                RectF webviewLayoutOffset = DisplayUtils.getViewBounds(WebViewHelper.getInstance().webView);
                                JSONObject webviewPosition = webviewElements.getJSONObject(i).getJSONObject("position");
                                // The cast truncates after the offset is added, matching the
                                // integer coordinates used for native views.
                                webviewPosition.put("x", (int)(DisplayUtils.dpToPx(webviewPosition.getInt("x")) + webviewLayoutOffset.left));
                                webviewPosition.put("y", (int)(DisplayUtils.dpToPx(webviewPosition.getInt("y")) + webviewLayoutOffset.top));
                                webviewPosition.put("width", (int) DisplayUtils.dpToPx(webviewPosition.getInt("width")));
                                webviewPosition.put("height", (int)DisplayUtils.dpToPx(webviewPosition.getInt("height")));
                                webviewElements.getJSONObject(i).put("position", webviewPosition);
                                positions.put(webviewElements.getJSONObject(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    plotlineScreenshotPositionsCompleteListener.onPositionsReady(positions);
                }
            });
        } else {
            plotlineScreenshotPositionsCompleteListener.onPositionsReady(positions);
        }
    }

    /**
     * Leaves are returned as themselves. A group is listed once, before its children's lists, so
     * group G with children A and B gives [G, A, B]. An empty group gives an empty list, not itself.
     */
    public static ArrayList<View> flattenViews(View view) {
        ArrayList<View> flattenedList = new ArrayList<>();
        if (!(view instanceof ViewGroup)) {
            flattenedList.add(view);
            return flattenedList;
        }
        ViewGroup rootView = (ViewGroup) view;
        for (int i = 0; i < rootView.getChildCount(); ++i) {
            View child = rootView.getChildAt(i);
            if (i == 0) {
                flattenedList.add(view);
            }
            flattenedList.addAll(flattenViews(child));
        }
        return flattenedList;
    }

    /**
     * Called from onPostExecute on every outcome, including failed capture or save.
     */
    public interface CaptureListener {
        void onCaptureComplete();
    }

    @Override
    public String doInBackground(Void... params) {
        // Without a bitmap, nothing is written or uploaded, but onPostExecute still notifies the
        // listener.
        if (bitmap == null) {
            return "Screenshot Capture Failed";
        }

        // Crop screenshot to the screen size
        if (bitmap.getHeight() >= screenHeight && bitmap.getWidth() >= screenWidth) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
        }

        File file = new File(filePath);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so Android's compress ignores the quality value 85.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return "Screenshot Save Failed";
        }
        // The upload is asynchronous, so the success message is returned before the upload
        // finishes and does not reflect its outcome. The returned key links the stored file to the
        // page, screen size, elements and orientation.
        NetworkClient.uploadScreenshot(currentPage, filePath,  new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without "key" throws a JSONException, which is logged, and no
                    // screenshot data is saved.
                    NetworkClient.saveScreenshotData(response.getString("key"), currentPage, screenHeight, screenWidth, elements, orientation);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
        return "Screenshot Capture Successful";
    }

    @Override
    public void onPostExecute(String output) {
        super.onPostExecute(output);
        // The listener runs before the toast, and a toast failure is caught so it cannot affect
        // the listener call.
        listener.onCaptureComplete();
        try {
            Toast.makeText(activity, output, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
