/*
 * A minimal host activity: it initialises the library in onCreate and shows a single Buy button
 * whose click tracks an event with an amount property.
 */
package example;

import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.dispatch.EventDispatcher;
import so.plotline.insights.Plotline;

/** The example host app: starts the library against the server in -Dplotline.server and tracks a click. */
public class ExampleHostActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before the content is set. The server URL comes from a system
        // property, so whoever starts the JVM chooses it.
        Plotline.init(this, "example-api-key", "example-user", System.getProperty("plotline.server"));
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Buy");
        button.setOnClickListener(v -> {
            try {
                // The amount 120 is the value the tests later read back from the registration and
                // metrics requests.
                EventDispatcher.trackEvent("Button Clicked", new JSONObject().put("amount", 120), this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        setContentView(button);
    }
}
