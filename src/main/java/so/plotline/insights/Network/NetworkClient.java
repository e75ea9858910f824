/*
 * Every call builds its request body on the caller's thread and queues it on the single executor.
 * request then writes the body, reads the whole response and parses it as a JSON object before
 * posting the callback. setup must run first, since endpoint, key and client info are read only
 * when a request runs. Any failure, from a bad URL to an error status or a body that is not JSON,
 * ends in a log line and no callback.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.GsonHolder;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientInfo;
import so.plotline.insights.Plotline;

/**
 * Talks to the server over HttpURLConnection on one background thread, so requests leave in the
 * order they were made. Every request names the API key and the client; callbacks run on the main
 * thread and only for successful responses.
 */
public class NetworkClient {
    /**
     * A single thread makes requests strictly sequential; e.g. sendEvents then sendStudyAnswers
     * reach the server in that order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static String endpoint;
    private static String apiKey;
    private static ClientInfo clientInfo;

    public static void setup(String serverUrl, String key, ClientInfo info) {
        endpoint = serverUrl;
        apiKey = key;
        clientInfo = info;
    }

    public static void fetchConfig(ResponseCallback callback) {
        post("/config", callback);
    }

    /** On success the name joins the known events, so it is registered once. */
    public static void registerEvent(String eventName, List<String> attributes, String eventType, ResponseCallback callback) {
        post("/events/register", response -> {
            // The name is added on the main thread, where callbacks run, before the caller's own
            // callback sees the response.
            Plotline.getInstance().getEvents().add(eventName);
            if (callback != null) {
                callback.onResponse(response);
            }
        }, "eventName", eventName, "attributes", new JSONArray(attributes), "eventType", eventType);
    }

    public static void sendMetricEvents(JSONArray events) {
        post("/events/metrics", null, "events", events);
    }

    public static void sendEvents(JSONArray events) {
        post("/events", null, "events", events);
    }

    public static void requestCampaignTrigger(List<Campaign> campaigns, String eventName, JSONObject properties, ResponseCallback callback) {
        JSONArray list = new JSONArray();
        for (Campaign c : campaigns) {
            // Only the id and type of each candidate are sent, e.g. {"id":"s1","type":"STUDY"}.
            list.put(new JSONObject(Map.of("id", c.id, "type", c.type)));
        }
        post("/campaigns/trigger", callback, "eventName", eventName, "properties", properties, "campaigns", list);
    }

    public static void sendStudyAnswers(String studyId, JSONArray answers) {
        post("/studies/answers", null, "studyId", studyId, "answers", answers);
    }

    public static void uploadScreenshot(String page, String filePath, ResponseCallback callback) {
        try {
            // The page name is URL-encoded into the query, e.g. "Home Screen" becomes
            // "Home+Screen"; the whole file is read into memory on the caller's thread before the
            // upload is queued.
            send("/screenshots?page=" + URLEncoder.encode(page, "UTF-8"), "image/png", Files.readAllBytes(new File(filePath).toPath()), callback);
        } catch (IOException e) {
            DebugHelper.log("Screenshot upload failed: " + e);
        }
    }

    public static void saveScreenshotData(String key, String page, int height, int width, JSONArray elements, String orientation) {
        post("/screenshots/data", null, "key", key, "page", page, "height", height, "width", width,
                "elements", elements, "orientation", orientation);
    }

    /** Sends a JSON object of the given key and value pairs; a null value leaves its key out. */
    private static void post(String path, ResponseCallback callback, Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            // Pairs alternate key then value; e.g. "studyId", id, "answers", answers gives a body
            // with two fields.
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A value JSON rejects, such as a NaN number, drops the whole request.
            return;
        }
        send(path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), callback);
    }

    private static void send(String path, String contentType, byte[] body, ResponseCallback callback) {
        // Caught here so every failure, whether network or parsing, ends as a log line naming the
        // path.
        executor.execute(() -> {
            try {
                request(path, contentType, body, callback);
            } catch (Exception e) {
                DebugHelper.log("Request to " + path + " failed: " + e);
            }
        });
    }

    private static void request(String path, String contentType, byte[] body, ResponseCallback callback) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("X-Api-Key", apiKey);
        // Client info is sent as a Gson-serialized JSON header on every request, read when the
        // request runs.
        connection.setRequestProperty("X-Client-Info", GsonHolder.gson.toJson(clientInfo));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // getInputStream throws for status codes of 400 and above, so such responses never reach
        // the callback.
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
        } finally {
            // Disconnect runs whether reading succeeds or fails.
            connection.disconnect();
        }
        // Parsing happens on the background thread; a body that is not a JSON object throws and is
        // logged by send.
        JSONObject json = new JSONObject(response.toString("UTF-8"));
        if (callback != null) {
            // The parsed object is handed to the main looper so callbacks can touch views and
            // library state from the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(json));
        }
    }
}
