/*
 * Test scaffolding shared by the Robolectric tests. It starts MainActivity with a fake back camera
 * and runs AsyncTask work on its own thread pool, so settle can wait for that work. It calls a
 * Cordova plug-in as the page would and collects the results, opens the activities the app asked
 * for, and serves canned REST answers while recording each request. A typical test builds a
 * Server, calls start or startWithServer, acts through call, then settles and reads
 * server.requests or next().
 */
package com.normera.snapp.ar.jilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.evvivo.architect.CameraPreviewBase;
import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/** What the tests play of the host: the app's start, the page's calls, the camera and the REST server. */
public class AppHost {
    /**
     * Four fixed threads with an unbounded queue. settle treats the app as idle only when no
     * thread is active and the queue is empty.
     */
    private static final ThreadPoolExecutor BACKGROUND =
            new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /** A REST server on the address restURL names: each request as "METHOD /path?query body". */
    public static class Server {
        public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Sorted in reverse string order. Every prefix matching one path is a prefix of the
         * others, so the longer one sorts first, e.g. /rest/member_notifications before /rest/.
         */
        private final Map<String, Object[]> answers = new TreeMap<>(Collections.reverseOrder());
        private final HttpServer http;

        public Server() throws Exception {
            // Only one Server can hold port 8089 at a time, so each test stops its server in
            // @After.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            http.createContext("/", exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                // Records method, path, query if present and body as text, e.g. "GET
                // /rest/wt_action_detail/2?aid=21 " with a trailing space before the empty body.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + (query != null ? "?" + query : "") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A path that matches no prefix gets 404 with no body.
                Object[] answer = new Object[]{404, new byte[0]};
                for (Map.Entry<String, Object[]> entry : answers.entrySet()) {
                    if (exchange.getRequestURI().getPath().startsWith(entry.getKey())) {
                        answer = entry.getValue();
                        break;
                    }
                }
                byte[] body = (byte[]) answer[1];
                // A length of -1 tells HttpServer no body follows, and writing an empty array then
                // sends nothing.
                exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        /** Answers requests whose path starts with prefix (the longest prefix wins). */
        public Server answer(String prefix, int status, String body) {
            return answer(prefix, status, body.getBytes(StandardCharsets.UTF_8));
        }

        public Server answer(String prefix, int status, byte[] body) {
            // Adding a prefix again replaces its earlier answer.
            answers.put(prefix, new Object[]{status, body});
            return this;
        }

        public void stop() {
            http.stop(0);
        }
    }

    /** MainActivity started as the launcher does, with background work made visible to settle(). */
    public static MainActivity start(Intent intent) {
        // Must run before the activity is built, so any AsyncTask it starts goes to BACKGROUND.
        background();
        // Registers camera 0 as back facing before setup, so the app finds a camera when it opens
        // one.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** MainActivity started against a REST server that answers {"success":1}; the start's requests are cleared. */
    public static Server startWithServer() throws Exception {
        // Every /rest/ path answers success unless a test adds a longer prefix.
        Server server = new Server().answer("/rest/", 200, "{\"success\":1}");
        start(null);
        settle();
        // Drops the start's own requests, so a test sees only the ones it causes.
        server.requests.clear();
        return server;
    }

    /** AsyncTasks run where settle() sees them. */
    public static void background() {
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
    }

    /** Runs the main looper until background requests and downloads are done (bounded). */
    public static void settle() {
        // Gives up after ten seconds even if background work never stops.
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Requires four passes in a row with nothing active or queued. A looper task can start
        // background work that later posts back, so the count resets whenever work shows up.
        while (quiet < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = BACKGROUND.getActiveCount() > 0 || !BACKGROUND.getQueue().isEmpty() ? 0 : quiet + 1;
            try {
                // A short pause lets background threads take and finish work between checks.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything the final background task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's cordova.exec: the results the plug-in's callback gets, INVALID_ACTION where execute returns false. */
    public static List<PluginResult> call(String plugin, String action, String args) throws JSONException {
        // Uses the web view of whatever MainActivity.activity holds, so an activity must already
        // be started.
        CordovaWebView webView = find(MainActivity.activity.getWindow().getDecorView(), SystemWebView.class).get(0)
                .getCordovaWebView();
        List<PluginResult> results = new ArrayList<>();
        // Every result the plug-in sends goes into the returned list, including results sent after
        // call returns.
        CallbackContext callback = new CallbackContext("test", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // A plug-in returns false for an action it does not handle, and that is reported as
        // INVALID_ACTION. A JSONException thrown by the plug-in passes straight to the caller.
        if (!webView.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(args), callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return results;
    }

    /** The next Activity the app asked for. */
    public static Intent next() {
        // Takes the oldest started-activity intent not yet taken, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the Activity the app asked for, as Android would, its camera surface made. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) throws ClassNotFoundException {
        // The screen class comes from the intent's component, so the intent must name one
        // explicitly.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        // The fake surface holder does not call its callbacks by itself. Each camera preview's
        // callbacks are therefore run by hand with a 1280 by 720 size, which lets the preview
        // start.
        for (CameraPreviewBase preview : find(activity.getWindow().getDecorView(), CameraPreviewBase.class)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.surfaceView).getFakeSurfaceHolder();
            // Iterates over a copy, so a callback that adds or removes callbacks does not disturb
            // the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
            }
        }
        return controller;
    }

    /** A device camera with zoom, torch and focus modes. */
    public static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // Opens the camera once to store these parameters in the shadow, then releases it so the
        // app can open it.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("horizontal-view-angle", "62.5");
        parameters.set("zoom-supported", "true");
        // Zoom ratios are in hundredths, here 1x to 3x in half steps, and zoom index 0 selects 1x.
        parameters.set("zoom-ratios", "100,150,200,250,300");
        parameters.set("zoom", "0");
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        camera.setParameters(parameters);
        camera.release();
    }

    /**
     * Depth-first search of a view tree that returns every view of the type, the root first. A
     * view that is not a group yields at most itself.
     */
    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
