/*
 * Base for the Robolectric tests. Before each test it clears the library's singleton and resets
 * the test server; launch then builds the example activity and waits for the library to
 * initialise. Tests poll with waitFor, which advances the main looper in 20 ms steps and sleeps
 * between them so background threads and network calls can finish. received, events and eventNames
 * read back, by path, what the server recorded, through its GET /received endpoint.
 */
package so.plotline.insights;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import example.ExampleHostActivity;

/** Runs the example host against the server stand-in (-Dplotline.server) started with stubs/campaigns.json. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * The controller of the last launched activity, kept for lifecycle calls such as pause.
     */
    protected ActivityController<ExampleHostActivity> host;

    @Before
    public void resetLibraryAndServer() throws Exception {
        // Reflection nulls the static instance field, so each test initialises the library afresh;
        // the field name must match the declared one.
        Field instance = Plotline.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears what the server recorded, so received sees only this test's requests.
        server("POST", "/reset");
    }

    protected ExampleHostActivity launch() {
        // setup runs create, start, resume and visible, so the init call in onCreate happens here.
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // Else Robolectric leaves the window hidden and no view visible to the user.
        ReflectionHelpers.callInstanceMethod(host.get().getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Tests start only after the library reports that it is initialised.
        waitFor(() -> Plotline.getInstance().getInitialized());
        return host.get();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        // The loop body always runs once, so the condition is first checked after the looper has
        // advanced 20 ms.
        long end = System.currentTimeMillis() + 10000;
        do {
            // Advances Robolectric's clock for main-looper tasks; delayed posts such as
            // ElementSearchTask's 100 ms retry run only through these steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            call(() -> {
                // Real time passes too, for threads that Robolectric's clock does not drive.
                Thread.sleep(20);
                return null;
            });
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        // Checked again after the loop, so a condition met on the last pass does not fail.
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    /** The bodies the server received at path. */
    protected static List<JSONObject> received(String path) {
        // A path with no records yields null, which gives an empty list.
        JSONArray records = call(() -> new JSONObject(server("GET", "/received")).optJSONArray(path));
        List<JSONObject> bodies = new ArrayList<>();
        for (int i = 0; records != null && i < records.length(); i++) {
            // Each record holds its request body under body.
            bodies.add(records.optJSONObject(i).optJSONObject("body"));
        }
        return bodies;
    }

    /** The events sent to path (/events, /events/metrics). */
    protected static List<JSONObject> events(String path) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject body : received(path)) {
            // Every body sent to these paths must have an events array; all bodies are flattened
            // into one list in recorded order.
            for (int i = 0; i < body.optJSONArray("events").length(); i++) {
                events.add(body.optJSONArray("events").optJSONObject(i));
            }
        }
        return events;
    }

    protected static List<String> eventNames(String path) {
        List<String> names = new ArrayList<>();
        events(path).forEach(event -> names.add(event.optString("eventName")));
        return names;
    }

    protected static String server(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("plotline.server") + path).openConnection();
        connection.setRequestMethod(method);
        // An error status makes getInputStream throw IOException, which fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Room refuses the main thread, which is the test's. */
    protected static <T> T offMainThread(Callable<T> work) {
        // get blocks the test thread until the work ends and rethrows a failure as
        // ExecutionException.
        return call(() -> Executors.newSingleThreadExecutor().submit(work).get());
    }

    protected static <T> T call(Callable<T> work) {
        try {
            // Checked exceptions become RuntimeException, so lambdas and BooleanSupplier
            // conditions can make calls that throw.
            return work.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
