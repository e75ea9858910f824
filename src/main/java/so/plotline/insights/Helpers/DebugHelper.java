/*
 * Writes library messages to Logcat at debug level under the "Plotline" tag.
 */
package so.plotline.insights.Helpers;

import android.util.Log;

public class DebugHelper {
    public static void log(String message) {
        Log.d("Plotline", message);
    }
}
