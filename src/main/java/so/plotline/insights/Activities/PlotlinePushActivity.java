/*
 * Relaunches the host app from a notification tap, copies the notification's extras onto it, then
 * finishes so this activity does not stay on the back stack.
 */
package so.plotline.insights.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opened by a tap on a push notification: starts the host app with the notification's extras and closes. */
public class PlotlinePushActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the package declares no launcher activity; then nothing starts, but the
        // activity still finishes.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            if (getIntent().getExtras() != null) {
                launch.putExtras(getIntent().getExtras());
            }
            startActivity(launch);
        }
        finish();
    }
}
