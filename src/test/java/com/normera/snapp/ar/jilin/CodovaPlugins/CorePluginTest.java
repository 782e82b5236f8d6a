/*
 * Drives CorePlugin through AppHost.call, with MainActivity started against a local REST server
 * that answers success everywhere. It covers the language setting and app data, the version
 * string, logging, browsers, sharing, saving to the album and quitting. It also covers the camera
 * screen the plug-in opens, the history screen and the GPS camera. Screens the app asks for are
 * taken with AppHost.next and opened with AppHost.open, so their camera surfaces exist. Results
 * come back as PluginResult messages, parsed as JSON where the plug-in returns objects.
 */
package com.normera.snapp.ar.jilin.CodovaPlugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.CameraPreviewBase;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.VideoActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.WebsiteActivity;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.CameraHandler.EvvivoCameraActivity;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler.HistoryActivity;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler.HistoryHandler;
import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;
import com.normera.snapp.ar.jilin.AppHost;
import com.normera.snapp.ar.jilin.R;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CorePluginTest {
    private AppHost.Server server;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        server = AppHost.startWithServer();
        activity = (MainActivity) MainActivity.activity;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theLanguageIsKeptAndReadBackWithTheAppData() throws Exception {
        // In this fresh app, with no language set yet, getAppData throws a JSONException out of
        // the plug-in instead of sending a result.
        assertThrows(JSONException.class, () -> AppHost.call("CorePlugin", "getAppData", "[]"));

        // setAppLanguage answers with a JSON object holding the new appLang.
        String set = AppHost.call("CorePlugin", "setAppLanguage", "[\"en\"]").get(0).getMessage();
        assertEquals("en", new JSONObject(set).getString("appLang"));
        List<PluginResult> results = AppHost.call("CorePlugin", "getAppData", "[]");

        JSONObject data = new JSONObject(results.get(0).getMessage());
        assertEquals(activity.getString(R.string.app_name), data.getString("appName"));
        // rest_base matches the port the test Server listens on, which is why the app's requests
        // reach it.
        assertEquals("http://127.0.0.1:8089/rest/", data.getString("rest_base"));
        assertEquals("en", data.getString("appLang"));
        // Changing the language through the page also changes the default locale.
        assertEquals(Locale.ENGLISH, Locale.getDefault());
    }

    @Test
    public void thePageReachesVersionLogBrowserShareAlbumAndQuit() throws Exception {
        AppHost.call("CorePlugin", "setAppLanguage", "[\"gb\"]");
        // The version comes back as a JSON string, its quotes included.
        assertEquals("\"1.0\"", AppHost.call("CorePlugin", "getVersionString", "[]").get(0).getMessage());
        // Statuses are compared by ordinal because getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), AppHost.call("CorePlugin", "printLog", "[\"x\"]").get(0).getStatus());

        AppHost.call("CorePlugin", "openBrowser", "[\"http://example.com/\"]");
        // openBrowser starts a chooser, and the wrapped intent carries the page address as its
        // data.
        Intent browser = AppHost.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://example.com/", browser.getDataString());

        AppHost.call("CorePlugin", "webInAppBrowser", "[\"http://example.com/in\"]");
        Intent inApp = AppHost.next();
        assertEquals(WebsiteActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("http://example.com/in", inApp.getStringExtra("url"));

        AppHost.call("CorePlugin", "shareQRCodeByURL", "[\"http://example.com/qr\"]");
        // The QR share puts the address into EXTRA_TEXT of a send intent wrapped in a chooser.
        Intent share = AppHost.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.com/qr", share.getStringExtra(Intent.EXTRA_TEXT));

        // An asset address is copied byte for byte into the public Pictures folder under its file
        // name.
        AppHost.call("CorePlugin", "saveLocalPhotoToAlbum", "[\"file:///android_asset/www/qrcode.png\"]");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "qrcode.png");
        assertArrayEquals(activity.getAssets().open("www/qrcode.png").readAllBytes(), Files.readAllBytes(saved.toPath()));
        // A path that cannot be opened gives an ERROR result instead.
        assertEquals(PluginResult.Status.ERROR.ordinal(),
                AppHost.call("CorePlugin", "saveLocalPhotoToAlbum", "[\"www/missing.png\"]").get(0).getStatus());

        AppHost.call("CorePlugin", "quitApp", "[]");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCameraScreenPlaysTappedActionsWithinTheDemoLimit() throws Exception {
        AppHost.call("CorePlugin", "setAppLanguage", "[\"en\"]");
        // changeViewFunction starts the camera screen in image mode.
        AppHost.call("CorePlugin", "changeViewFunction", "[]");
        Intent intent = AppHost.next();
        assertEquals("image", intent.getStringExtra("camera_type"));
        ActivityController<EvvivoCameraActivity> controller = AppHost.open(intent);
        EvvivoCameraActivity camera = controller.get();
        CameraPreviewBase preview = AppHost.find(camera.getWindow().getDecorView(), CameraPreviewBase.class).get(0);
        // The preview runs only because AppHost.open ran its surface callbacks.
        assertTrue(shadowOf(preview.camera).isPreviewing());
        ArchitectView ar = AppHost.find(camera.getWindow().getDecorView(), ArchitectView.class).get(0);

        // A tap on target 1 action 12 sends one action detail request and counts one camera use
        // for today in ApplicationCameraUsageKey, a JSON object keyed by date.
        ar.tapAction("1", "12");
        AppHost.settle();
        assertEquals("GET /rest/wt_action_detail/1?aid=12 ", server.requests.get(0));
        SharedPreferenceHandler preferences = new SharedPreferenceHandler(camera);
        // Uses the same day format as the keys of the usage JSON.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(1, new JSONObject(preferences.getPreferenceString("ApplicationCameraUsageKey")).getInt(today));

        // Storing 100 uses for today puts the count at or over the demo limit. The next tap
        // therefore sends no request and shows the demo limit alert.
        preferences.setPreference("ApplicationCameraUsageKey", "{\"" + today + "\":100}");
        ar.tapAction("1", "13");
        AppHost.settle();
        assertEquals(1, server.requests.size());
        assertEquals(camera.getString(R.string.demo_scan_limit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Sets a finished request result on the shared control by hand. The pause and resume below
        // must hand it to the AR view and clear the flag.
        EvvivoAppControl.getInstance().requestResult = "{\"ontexture_type\":\"video\"}";
        EvvivoAppControl.getInstance().isRequestResultGot = true;
        controller.pause().resume();
        assertEquals("{\"ontexture_type\":\"video\"}", ar.getOnTexture());
        assertFalse(EvvivoAppControl.getInstance().isRequestResultGot);
    }

    @Test
    public void theHistoryScreenListsSavedRowsAndATapReplaysOne() throws Exception {
        HistoryHandler history = HistoryHandler.getInstance();
        // Writes one saved row directly and closes the handler's database before the history
        // screen opens.
        history.startDatabase(activity);
        history.insertOrUpdateImageData("Poster", "1", "11", "Welcome", "Video", "/sdcard/welcome.mp4", "");
        history.deinitDB();
        AppHost.call("CorePlugin", "setAppLanguage", "[\"en\"]");

        AppHost.call("CorePlugin", "showHistory", "[]");
        HistoryActivity screen = AppHost.<HistoryActivity>open(AppHost.next()).get();
        ListView list = screen.getListView();
        // The one saved row becomes one list item, whose first two TextViews show the target title
        // and then the action title.
        assertEquals(1, list.getAdapter().getCount());
        List<TextView> texts = AppHost.find(list.getAdapter().getView(0, null, list), TextView.class);
        assertEquals("Poster", texts.get(0).getText().toString());
        assertEquals("Welcome", texts.get(1).getText().toString());

        // Offline, tapping the row replays it from the saved handle into VideoActivity.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(null, 0, 0);
        Intent video = AppHost.next();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("/sdcard/welcome.mp4", video.getStringExtra("videoPath"));
    }

    @Test
    public void theGpsCameraHoldsItsPointOfInterest() throws Exception {
        // openGPSThread starts the camera screen in gps mode with "7", which the AR view's getPoi
        // returns once the screen is opened.
        EvvivoAppControl.getInstance().openGPSThread(activity.getApplicationContext(), activity, "7");
        Intent intent = AppHost.next();
        assertEquals("gps", intent.getStringExtra("camera_type"));
        EvvivoCameraActivity camera = AppHost.<EvvivoCameraActivity>open(intent).get();
        assertEquals("7", AppHost.find(camera.getWindow().getDecorView(), ArchitectView.class).get(0).getPoi());
    }
}
