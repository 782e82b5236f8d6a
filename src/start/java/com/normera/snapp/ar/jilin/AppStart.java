/*
 * Drives the whole app inside Robolectric from a text script of steps. run starts the helper REST
 * server when its port is free, adds a back-facing camera, reads the steps, makes sure a start
 * step follows any leading pref steps, and then calls step and host for each line. step turns one
 * line into an action on the top screen, the Cordova web view, the camera preview or the push
 * message classes; host then plays Android's part by draining the main looper and the AsyncTask
 * pool, closing finishing screens, opening started activities and printing the top screen. The
 * screens list is the back stack they share, and printState dumps preferences, the history table
 * and the written files at the end.
 */
package com.normera.snapp.ar.jilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.jpush.proto.message.PushMessage;
import cn.jpush.proto.message.PushMessageBuilder;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.CameraPreviewBase;
import com.evvivo.architect.PlatformCamera;
import com.evvivo.architect.StartupConfiguration.CameraPosition;
import com.google.protobuf.jpush.c;
import com.google.protobuf.jpush.d;
import com.google.protobuf.jpush.g;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.Activity.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app as its host does, Robolectric's Android, and plays the steps of -Dsteps=FILE:
 * the parts that Android, the page and the camera play. See the README for the steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final int SERVER_PORT = 8089;

    /**
     * Base for a relative steps path and working directory of the server process; defaults to the
     * current directory.
     */
    private final File basedir = new File(System.getProperty("basedir", "."));
    /**
     * Activity back stack: the last element is the top screen, opened, resumed and closed by open
     * and host.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Fixed pool of four threads; settle treats the app as idle only when this pool has no active
     * or queued task.
     */
    private final ThreadPoolExecutor background =
            new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private Application app;
    /**
     * Dialog printed last, so describe prints each dialog once even though the latest dialog stays
     * the same over several steps.
     */
    private AlertDialog shownDialog;

    @Test
    public void run() throws Exception {
        Process server = startServer();
        try {
            app = RuntimeEnvironment.getApplication();
            // Set before the first screen is built, so settle's idle check on background covers
            // the AsyncTasks the app starts.
            ShadowPausedAsyncTask.overrideExecutor(background);
            // Camera 0 exists from the start; a front camera 1 is added only when a position step
            // needs it.
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
            List<String> steps = new ArrayList<>();
            String stepsFile = System.getProperty("steps", "");
            if (!stepsFile.isEmpty()) {
                File file = new File(stepsFile);
                steps.addAll(Files.readAllLines((file.isAbsolute() ? file : new File(basedir, stepsFile)).toPath()));
            }
            // Blank lines and lines starting with # are dropped.
            steps.removeIf(line -> line.trim().isEmpty() || line.trim().startsWith("#"));
            // Skips the leading pref steps, so those preferences are written before MainActivity
            // starts.
            int first = 0;
            while (first < steps.size() && steps.get(first).trim().startsWith("pref ")) {
                first++;
            }
            // A start step is inserted after them when none stands there, e.g. [pref a 1, tap x y]
            // becomes [pref a 1, start, tap x y], and an empty script becomes [start].
            if (first == steps.size() || !steps.get(first).trim().startsWith("start")) {
                steps.add(first, "start");
            }
            for (String line : steps) {
                System.out.println("> " + line.trim());
                // A failing step is printed and the run goes on; host still runs afterwards, so
                // later steps see the app as far as it got.
                try {
                    step(line.trim());
                } catch (Exception e) {
                    System.out.println("  step failed: " + e);
                }
                host();
            }
            printState();
        } finally {
            // null when a server was already listening; that one is left running.
            if (server != null) {
                server.destroy();
            }
        }
    }

    private void step(String line) throws Exception {
        // Split on any run of whitespace; a step with too few words throws an index error that run
        // reports as failed.
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "start":
                Intent intent = new Intent(app, MainActivity.class);
                // Each extra is key=value; the exact texts true and false become booleans and
                // everything else a string, e.g. start debug=true id=7 gives debug true and id
                // "7". A word without = throws.
                for (int i = 1; i < words.length; i++) {
                    String[] kv = words[i].split("=", 2);
                    if (kv[1].equals("true") || kv[1].equals("false")) {
                        intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                    } else {
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
                // setup runs create, start, postCreate, resume and visible, and MainActivity
                // becomes the bottom of the stack.
                screens.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
                break;
            case "pref":
                // Writes a string preference straight into the app's default shared preferences,
                // the store SharedPreferenceHandler reads.
                PreferenceManager.getDefaultSharedPreferences(app).edit().putString(words[1], words[2]).commit();
                break;
            case "row": {
                // Clicks the given row of the first ListView on the top screen; the row view is
                // built fresh from the adapter, and the position is also passed as the row id.
                ListView list = find(top().getWindow().getDecorView(), ListView.class).get(0);
                int position = Integer.parseInt(words[1]);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                break;
            }
            case "call": {
                // A limit of 4 keeps the JSON arguments, which may contain spaces, in one piece;
                // e.g. call Foo bar [1, 2] gives plugin Foo, action bar and arguments [1, 2], and
                // a missing argument text becomes [].
                String[] parts = line.split("\\s+", 4);
                CordovaWebView webView = cordova();
                CordovaPlugin plugin = webView.getPluginManager().getPlugin(parts[1]);
                // As Cordova's PluginManager.exec: a false answer is an invalid action, a JSONException a
                // JSON error; a callback answers once.
                CallbackContext callback = new CallbackContext("start", webView) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        if (!isFinished()) {
                            // getStatus returns the ordinal, which is mapped back to the Status
                            // name for printing.
                            System.out.println("  callback " + PluginResult.Status.values()[result.getStatus()]
                                    + " " + result.getMessage());
                        }
                        super.sendPluginResult(result);
                    }
                };
                try {
                    boolean returned = plugin.execute(parts[2], new JSONArray(parts.length > 3 ? parts[3] : "[]"), callback);
                    System.out.println("  execute returned " + returned);
                    // A false return is answered with INVALID_ACTION; if the plugin had already
                    // answered, the isFinished check keeps this second result from printing.
                    if (!returned) {
                        callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                    }
                } catch (JSONException e) {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                }
                break;
            }
            case "page":
                // Tells the Cordova plugins that a page with the given URL started loading, as the
                // web view would.
                cordova().getPluginManager().postMessage("onPageStarted", words[1]);
                break;
            case "gps":
                // Uses MainActivity's static activity, so it fails unless a start step has created
                // MainActivity.
                EvvivoAppControl.getInstance().openGPSThread(MainActivity.activity.getApplicationContext(),
                        MainActivity.activity, words[1]);
                break;
            case "tap":
                // Sends the target and action IDs through the tapAction of the first AR view on
                // the top screen.
                find(top().getWindow().getDecorView(), ArchitectView.class).get(0).tapAction(words[1], words[2]);
                break;
            case "frame": {
                CameraPreviewBase preview = preview();
                // One frame of width * height * 3 / 2 bytes, the NV21 size, e.g. 1280x720 gives
                // 1382400 bytes; the counters printed next show what the platform camera received.
                shadowOf(preview.camera).invokePreviewCallback(
                        new byte[preview.previewSize.width * preview.previewSize.height * 3 / 2]);
                PlatformCamera platform = preview.platformCamera;
                System.out.println("  platform camera: frames " + platform.frameCount + ", last frame "
                        + platform.lastFrameLength + " bytes, preview " + platform.previewWidth + "x"
                        + platform.previewHeight + ", field of view " + platform.horizontalFieldOfView
                        + ", landscape " + platform.landscape + ", mirrored " + platform.mirrored);
                break;
            }
            case "camera":
                camera(words[1], words[2]);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "push":
                push(words);
                break;
            default:
                System.out.println("  unknown step");
        }
    }

    /** CameraPreviewBase's controls, called as the engine would; the device gains what they need first. */
    private void camera(String control, String value) {
        // Applies one control to the top screen's preview and then prints the resulting camera
        // state; an unknown control only prints the state.
        CameraPreviewBase preview = preview();
        switch (control) {
            case "zoom":
                preview.setZoomLevel(Float.parseFloat(value));
                break;
            case "flash":
                preview.setFlashEnabled(value.equals("on"));
                break;
            case "focus":
                preview.setFocusMode(ArchitectView.CameraFocusMode.valueOf(value));
                break;
            case "position":
                // The front camera is added the first time a position step runs, so scripts that
                // never switch see a single camera.
                if (Camera.getNumberOfCameras() < 2) {
                    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                CameraPosition position = CameraPosition.valueOf(value);
                // The AR view learns the new position before the preview switches to it.
                preview.architectView.setCameraPositionSimple(position);
                preview.setCameraPosition(position);
                break;
        }
        // Read back from the camera, so the print shows what was actually applied, next to the
        // preview's own focus mode.
        Camera.Parameters now = preview.camera.getParameters();
        System.out.println("  camera " + Arrays.toString(preview.getAvailableCameraPositions()) + ": "
                + preview.architectView.getCurrentCamera() + " (id " + ShadowCamera.getLastOpenedCameraId()
                + "), zoom " + preview.getZoomLevel() + ", flash " + now.getFlashMode()
                + ", focus " + now.getFocusMode() + " " + preview.getFocusMode());
    }

    /** The device's camera: its facing, and the zoom, torch, focus and view angle a real camera reports. */
    private void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Back camera mounted at 90 degrees, front at 270.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
        // Opened only to store these parameters and released right after, so the app can open it
        // later.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // Set by key text as a camera driver reports them: zoom indexes 0..5 over ratios 1.00x to
        // 4.00x, given in hundredths.
        parameters.set("horizontal-view-angle", "62.5");
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,150,200,250,300,400");
        parameters.set("max-zoom", "5");
        parameters.set("zoom", "0");
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        camera.release();
    }

    private void push(String[] words) throws Exception {
        PushMessageBuilder builder = PushMessage.newBuilder();
        // Each of timestamp, payload and extra stays unset when its word is -, e.g. push 1000 - -
        // sets only the timestamp; fewer than four words throws.
        if (!words[1].equals("-")) {
            builder.setTimestamp(Long.parseLong(words[1]));
        }
        if (!words[2].equals("-")) {
            builder.setPayload(c.a(words[2]));
        }
        if (!words[3].equals("-")) {
            builder.setExtra(c.a(words[3]));
        }
        byte[] bytes = builder.build().toByteArray();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a negative Byte as its unsigned value, e.g. -1 as ff, so each byte takes
            // exactly two characters.
            hex.append(String.format("%02x", b));
        }
        System.out.println("  bytes " + hex);
        // The bytes are parsed into a new message, and only the fields it reports as present are
        // printed, so an unset field is visibly absent.
        PushMessage read = ((PushMessageBuilder) PushMessage.newBuilder().b(d.a(bytes), new g())).build();
        System.out.println("  read back:" + (read.hasTimestamp() ? " timestamp=" + read.getTimestamp() : "")
                + (read.hasPayload() ? " payload=" + read.getPayload() : "")
                + (read.hasExtra() ? " extra=" + read.getExtra() : ""));
    }

    /** The host's part after a step: runs what is due, starts and ends screens, prints the top one. */
    private void host() throws Exception {
        // Repeats because a screen opened in one round may itself finish or start another; it
        // stops at the first round that neither closes nor opens a screen, and after 30 rounds at
        // most.
        for (int round = 0; round < 30; round++) {
            settle();
            boolean changed = false;
            // Only finishing screens on top are popped; a finishing screen under a live one waits
            // until it reaches the top.
            while (!screens.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> finished = screens.remove(screens.size() - 1);
                System.out.println("  closed " + finished.get().getClass().getSimpleName());
                // The closed screen is paused, stopped and destroyed, and the one below it
                // resumes, as Android does on finish.
                finished.pause().stop().destroy();
                if (!screens.isEmpty()) {
                    screens.get(screens.size() - 1).resume();
                }
                changed = true;
            }
            Intent intent;
            // Drains every activity start recorded since the last round, in order.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                changed = true;
            }
            if (!changed) {
                break;
            }
        }
        if (!screens.isEmpty()) {
            describe(screens.get(screens.size() - 1));
        }
    }

    private void open(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // Intents with no component or for another package, such as a share or view intent, are
        // only printed, not opened.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("  intent " + describe(intent));
            return;
        }
        Class<? extends Activity> screen = Class.forName(component.getClassName()).asSubclass(Activity.class);
        // The screen underneath is paused before the new one is set up, following Android's order.
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause();
        }
        System.out.println("  opened " + screen.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // The window makes the camera preview's surface exist.
        for (CameraPreviewBase preview : find(controller.get().getWindow().getDecorView(), CameraPreviewBase.class)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.surfaceView).getFakeSurfaceHolder();
            // The callbacks are copied first, so a callback that changes the holder's list cannot
            // disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                // Reports a 1280x720 RGBA surface, the size the preview gets to work with.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
            }
        }
    }

    /** Runs the main looper until background requests, downloads and the looper are quiet (bounded). */
    private void settle() throws InterruptedException {
        // At most 20 seconds; the loop ends once four 50 ms checks in a row find the pool idle,
        // about 200 ms of quiet.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 4 && System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main thread, including results that background
            // tasks hand back to it.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        // A last idle runs whatever the final background work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the top screen's class, its intent extras and its visible view tree, plus a dialog
     * shown since the last print.
     */
    private void describe(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        System.out.println("  screen " + activity.getClass().getSimpleName() + " " + describe(activity.getIntent().getExtras()));
        describeView(activity.getWindow().getDecorView(), "    ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Prints only a dialog that is still showing and was not printed before.
        if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
            shownDialog = dialog;
            System.out.println("    dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        }
    }

    private void describeView(View view, String indent) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Web and video views print their source and stop there; progress bars, texts, images, the
        // AR view, camera previews and pagers print one line and then fall through to the child
        // loop.
        if (view instanceof WebView) {
            System.out.println(indent + "page " + shadowOf((WebView) view).getLastLoadedUrl());
            return;
        } else if (view instanceof VideoView) {
            System.out.println(indent + "video " + shadowOf((VideoView) view).getVideoPath());
            return;
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + "progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName().toLowerCase() + " \""
                    + ((TextView) view).getText().toString().replace("\n", "\\n") + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "image " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight());
        } else if (view instanceof ArchitectView) {
            ArchitectView ar = (ArchitectView) view;
            System.out.println(indent + "AR view: poi " + ar.getPoi() + ", on-texture " + ar.getOnTexture());
        } else if (view instanceof CameraPreviewBase) {
            CameraPreviewBase preview = (CameraPreviewBase) view;
            System.out.println(indent + "camera preview: " + (preview.camera == null ? "no camera"
                    : "camera open, previewing " + shadowOf(preview.camera).isPreviewing() + ", preview size "
                    + preview.previewSize.width + "x" + preview.previewSize.height));
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // Rows are built from the adapter rather than taken from the list's children, so rows
            // off screen are listed too.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                describeView(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
            return;
        } else if (view instanceof ViewPager) {
            System.out.println(indent + "page " + ((ViewPager) view).getCurrentItem() + " of "
                    + ((ViewPager) view).getAdapter().getCount());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeView(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private String describe(Intent intent) {
        // E.g. a view intent on a URL without a component prints its action, the URL and its
        // extras in braces.
        return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getType() != null ? " type " + intent.getType() : "")
                + (intent.getComponent() != null ? " " + intent.getComponent().getClassName() : "")
                + " " + describe(intent.getExtras());
    }

    private String describe(Bundle extras) {
        if (extras == null) {
            return "{}";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // A nested Intent extra is described recursively inside brackets; other values print
            // through String.valueOf.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=')
                    .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : String.valueOf(value));
        }
        return text.append('}').toString();
    }

    /** What the app holds at the end: its preferences, its history and the files it wrote. */
    private void printState() {
        System.out.println("preferences " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        // The history is read straight from the SnappSQL database file, read-only, and only when
        // the app has created it.
        File database = app.getDatabasePath("SnappSQL");
        if (database.exists()) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = db.rawQuery("SELECT target_id, action_id, target_title, action_title, target_type,"
                    + " target_handle, target_extra, image_path, modify_date FROM image_target", null);
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder("history");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns are joined with " | " after the word history, in the order of the
                    // SELECT.
                    row.append(i == 0 ? " " : " | ").append(cursor.getString(i));
                }
                System.out.println(row);
            }
            cursor.close();
            db.close();
        }
        // Lists the files the app wrote under its external files directory and the public Pictures
        // directory, recursing into subfolders.
        printFiles(app.getExternalFilesDir(null));
        printFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    private void printFiles(File dir) {
        File[] children = dir.listFiles();
        // listFiles returns null for a missing directory, which then prints nothing.
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                printFiles(children[i]);
            } else {
                System.out.println("file " + children[i].getPath() + " (" + children[i].length() + " bytes)");
            }
        }
    }

    private Activity top() {
        // Throws when no screen is open, which run reports as a failed step.
        return screens.get(screens.size() - 1).get();
    }

    private CordovaWebView cordova() {
        // Always taken from MainActivity's static activity, not the top screen, so call and page
        // steps still work while another screen is on top.
        return ((SystemWebView) find(MainActivity.activity.getWindow().getDecorView(), SystemWebView.class).get(0))
                .getCordovaWebView();
    }

    private CameraPreviewBase preview() {
        // The first camera preview on the top screen; frame and camera steps throw when the top
        // screen has none.
        return find(top().getWindow().getDecorView(), CameraPreviewBase.class).get(0);
    }

    /**
     * Depth-first with the parent before its children, so get(0) is the outermost match in layout
     * order.
     */
    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Starts the REST server stand-in when nothing listens on its port yet. */
    private Process startServer() throws Exception {
        // An already running server is reused and never stopped by this run.
        if (listening()) {
            return null;
        }
        // Runs the server source file with this JVM's java launcher from basedir; its error output
        // is merged into its output, which the pump prints indented.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/RestServer.java")
                .directory(basedir).redirectErrorStream(true).start();
        Thread pump = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null) {
                    System.out.println("  " + line);
                }
            } catch (Exception e) {
                // the server has stopped
            }
        });
        pump.setDaemon(true);
        pump.start();
        // Waits up to 200 tries of 100 ms, about 20 seconds, for the port to answer, and returns
        // the process either way.
        for (int i = 0; i < 200 && !listening(); i++) {
            Thread.sleep(100);
        }
        return server;
    }

    private boolean listening() {
        try (Socket socket = new Socket()) {
            // A 200 ms connection attempt; any failure, refused or timed out, counts as not
            // listening.
            socket.connect(new InetSocketAddress("127.0.0.1", SERVER_PORT), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
