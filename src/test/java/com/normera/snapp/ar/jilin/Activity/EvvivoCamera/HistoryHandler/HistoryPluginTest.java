/*
 * Drives HistoryPlugin the way the page's cordova.exec would, through AppHost: listing saved
 * history, sharing a target image and replaying a saved action. Before each test the app starts
 * against a local REST server. Six rows over three targets are then written through
 * HistoryHandler, whose database is closed with deinitDB. Offline, a replay opens the screen for
 * the stored type from the saved handle alone and sends no request. Online, a replay asks the
 * server for the action's detail instead.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.normera.snapp.ar.jilin.Activity.DisplayHandler.SlideshowActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.VideoActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.WebsiteActivity;
import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.normera.snapp.ar.jilin.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryPluginTest {
    private AppHost.Server server;
    private MainActivity activity;

    @Before
    public void startAppWithHistory() throws Exception {
        // startWithServer answers every /rest/ path with success and clears the start's own
        // requests, so tests count only the requests they cause.
        server = AppHost.startWithServer();
        activity = (MainActivity) MainActivity.activity;
        HistoryHandler history = HistoryHandler.getInstance();
        history.startDatabase(activity);
        history.insertOrUpdateImageData("Poster", "1", "11", "Video", "Video", "/v.mp4", "");
        // For a Slideshow, the handle and the extra are semicolon lists that the replay splits
        // into matching image and caption arrays.
        history.insertOrUpdateImageData("Poster", "1", "12", "Slides", "Slideshow", "/a.png;/b.png", "A;B");
        history.insertOrUpdateImageData("Poster", "1", "13", "Site", "Website", "http://example.com/", "");
        // A Map handle is JSON with a title and coordinates, which the replay turns into a map
        // page opened in WebsiteActivity.
        history.insertOrUpdateImageData("Park", "2", "21", "Map", "Map",
                "{\"map_title\":\"Hill\",\"map_content\":\"c\",\"map_latitude\":\"43.8\",\"map_longitude\":\"126.5\"}", "");
        history.insertOrUpdateImageData("Park", "2", "24", "Pano", "Panorama", "/p/index.html", "");
        history.insertOrUpdateImageData("Ticket", "3", "31", "Guide", "OnTextureVideo", "/g.mp4", "");
        history.deinitDB();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void thePageListsTheHistoryAndItsDetail() throws Exception {
        // The list has one entry per target here: Poster, Park and Ticket.
        JSONArray list = new JSONArray(AppHost.call("HistoryPlugin", "getHistoryList", "[]").get(0).getMessage());
        assertEquals(3, list.length());

        // The detail for target 1 lists its three actions, action 11 first, carrying the target's
        // title and handle.
        JSONArray detail = new JSONArray(AppHost.call("HistoryPlugin", "getHistoryListDetail", "[1]").get(0).getMessage());
        assertEquals(3, detail.length());
        assertEquals("11", detail.getJSONObject(0).getString("action_id"));
        assertEquals("Poster", detail.getJSONObject(0).getString("target_title"));
        assertEquals("/v.mp4", detail.getJSONObject(0).getString("target_handle"));
    }

    @Test
    public void aTargetImageIsSharedThroughTheMediaStore() throws Exception {
        File image = new File(activity.getExternalFilesDir(null), "t.png");
        // Writes a real 8 by 8 PNG under the app's external files folder, so the share has an
        // existing file to offer.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));

        AppHost.call("HistoryPlugin", "shareHistoryTarget", new JSONArray().put(image.getPath()).toString());
        // The plug-in starts a chooser, and the send intent inside it carries the image as a
        // content URI rather than a file path.
        Intent share = AppHost.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // A path with no file behind it starts no activity at all.
        AppHost.call("HistoryPlugin", "shareHistoryTarget", "[\"/missing.png\"]");
        assertNull(AppHost.next());
    }

    @Test
    public void offlineEachStoredTypeOpensItsScreen() throws Exception {
        // Clearing the active network makes every replay below take the offline path.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertEquals("/v.mp4", play(1, 11, VideoActivity.class).getStringExtra("videoPath"));
        Intent slides = play(1, 12, SlideshowActivity.class);
        assertEquals(Arrays.asList("/a.png", "/b.png"), slides.getStringArrayListExtra("imagePath"));
        assertEquals(Arrays.asList("A", "B"), slides.getStringArrayListExtra("imageCaption"));
        assertEquals("http://example.com/", play(1, 13, WebsiteActivity.class).getStringExtra("url"));
        // The map row's latitude and longitude go into the q parameter, and its map_title goes
        // into name.
        assertEquals("http://m.amap.com/?q=43.8,126.5&name=Hill", play(2, 21, WebsiteActivity.class).getStringExtra("url"));
        assertEquals("/p/index.html", play(2, 24, WebsiteActivity.class).getStringExtra("url"));
        assertEquals("/g.mp4", play(3, 31, VideoActivity.class).getStringExtra("videoPath"));
        // No offline replay reached the server.
        assertEquals(0, server.requests.size());
    }

    @Test
    public void onlineAPlayAsksTheServer() throws Exception {
        AppHost.call("HistoryPlugin", "playHistoryAction", "[2, 21]");
        AppHost.settle();
        // Online, replaying target 2 action 21 is a GET of the action detail with the action id as
        // aid. It is sent from background work, which settle waits for.
        assertEquals("GET /rest/wt_action_detail/2?aid=21 ", server.requests.get(0));
    }

    /**
     * Replays one saved action, checks that the next started activity is the expected screen, and
     * returns its intent so the caller can check extras.
     */
    private Intent play(int target, int action, Class<?> screen) throws Exception {
        AppHost.call("HistoryPlugin", "playHistoryAction", "[" + target + "," + action + "]");
        Intent intent = AppHost.next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
