/*
 * Runs the action-playing flow end to end against a local stub server. HistoryHandler.playAction
 * fetches details from /rest/wt_action_detail/ and starts DownloadActivity. DownloadActivity
 * downloads the action's files and starts the screen for the action type, or for a 3D object hands
 * a result back through EvvivoAppControl. play registers the detail answer, runs the flow and
 * returns the opened DownloadActivity. next takes the next started intent and checks its target
 * class.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.DownloadHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.normera.snapp.ar.jilin.Activity.DisplayHandler.SlideshowActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.VideoActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.WebsiteActivity;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler.HistoryHandler;
import com.normera.snapp.ar.jilin.Activity.MainActivity;
import com.normera.snapp.ar.jilin.AppHost;
import com.normera.snapp.ar.jilin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private static final String FILES = "http://127.0.0.1:8089/files/";
    private AppHost.Server server;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // pano.zip holds a nested entry. slip.zip holds an entry whose name climbs out of the
        // folder it is extracted into.
        server = AppHost.startWithServer().answer("/files/thumb.png", 200, "thumb").answer("/files/movie.mp4", 200, new byte[50000])
                .answer("/files/a.png", 200, "a").answer("/files/b.png", 200, "b").answer("/files/m.wt3", 200, "m")
                .answer("/files/pano.zip", 200, zip("index.html", "img/LICENSE"))
                .answer("/files/slip.zip", 200, zip("index.html", "../outside.html"));
        activity = (MainActivity) MainActivity.activity;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aVideoIsDownloadedPlayedAndSavedWithItsThumbnail() throws Exception {
        DownloadActivity download = play("Video", "{\"url\":\"" + FILES + "movie.mp4\"}");
        // The progress bar sits at 100 once all 50000 bytes have arrived.
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.downloadPB)).getProgress());
        Intent video = next(VideoActivity.class);
        File movie = new File(video.getStringExtra("videoPath"));
        assertEquals(50000, movie.length());

        HistoryHandler history = HistoryHandler.getInstance();
        history.startDatabase(activity);
        // The history row read for the id 1 passed to playAction records the type, the local movie
        // path as its handle, and a thumbnail downloaded from targetImage.
        HashMap<String, Object> row = history.getHistoryListDetail(1).get(0);
        // The database opened just above is closed again before the row is checked.
        history.deinitDB();
        assertEquals("Video", row.get("target_type"));
        assertEquals(movie.getPath(), row.get("target_handle"));
        assertArrayEquals("thumb".getBytes(), Files.readAllBytes(new File((String) row.get("image_path")).toPath()));

        // Cancel deletes the downloaded movie and finishes the screen.
        download.findViewById(R.id.cancel_download).performClick();
        assertFalse(movie.exists());
        assertTrue(download.isFinishing());
    }

    @Test
    public void eachTypePlaysOnItsScreen() throws Exception {
        play("Slideshow", "{\"url\":[\"" + FILES + "a.png\",\"" + FILES + "b.png\"],\"caption\":[\"A\",\"B\"]}");
        Intent slides = next(SlideshowActivity.class);
        assertEquals(Arrays.asList("A", "B"), slides.getStringArrayListExtra("imageCaption"));
        // Each slideshow URL is downloaded to its own file in list order, so the second path holds
        // "b".
        assertEquals("b", new String(Files.readAllBytes(new File(slides.getStringArrayListExtra("imagePath").get(1)).toPath())));

        play("Website", "{\"url\":\"http://example.com/\"}");
        assertEquals("http://example.com/", next(WebsiteActivity.class).getStringExtra("url"));

        play("Map", "{\"map_title\":\"Hill\",\"map_content\":\"c\",\"map_latitude\":\"43.8\",\"map_longitude\":\"126.5\"}");
        // A map action builds a web URL from latitude, longitude and title. The content field does
        // not appear in it.
        assertEquals("http://m.amap.com/?q=43.8,126.5&name=Hill", next(WebsiteActivity.class).getStringExtra("url"));

        play("Panorama", "{\"zip\":\"" + FILES + "pano.zip\"}");
        // For a panorama, the url extra is the path of the extracted index.html, and the nested
        // entry lands beside it under img/.
        File index = new File(next(WebsiteActivity.class).getStringExtra("url"));
        assertEquals("index.html", new String(Files.readAllBytes(index.toPath())));
        assertEquals("img/LICENSE", new String(Files.readAllBytes(new File(index.getParentFile(), "img/LICENSE").toPath())));
        // The escaping entry makes the download finish without starting any screen. Nothing is
        // written beside the extraction folder.
        assertTrue(play("Panorama", "{\"zip\":\"" + FILES + "slip.zip\"}").isFinishing());
        assertNull(AppHost.next());
        assertFalse(new File(index.getParentFile().getParentFile(), "outside.html").exists());

        DownloadActivity onTexture = play("3DObject", "{\"3d_object\":\"" + FILES + "m.wt3\",\"3d_scale\":\"2\","
                + "\"3d_animation_name\":\"turn\",\"translation\":{},\"rotation\":{}}");
        // A 3D object opens no screen. The activity finishes and stores a JSON result with type
        // object, the scale as given and a local path to the downloaded model.
        assertTrue(onTexture.isFinishing());
        assertTrue(EvvivoAppControl.getInstance().isRequestResultGot);
        JSONObject json = new JSONObject(EvvivoAppControl.getInstance().requestResult);
        assertEquals("object", json.getString("ontexture_type"));
        assertEquals("2", json.getString("object_scale"));
        assertTrue(new File(json.getString("object_url")).exists());
    }

    private DownloadActivity play(String type, String data) throws Exception {
        // The nid 11 matches the action id passed to playAction, and targetImage points at the
        // stub thumbnail.
        server.answer("/rest/wt_action_detail/", 200, "{\"success\":1,\"targetTitle\":\"Poster\",\"targetImage\":\""
                + FILES + "thumb.png\",\"actionData\":{\"nid\":\"11\",\"action_title\":\"Act\",\"action_type\":\""
                + type + "\",\"data\":" + data + "}}");
        HistoryHandler.getInstance().playAction(activity, 1, 11, true);
        // The first settle lets the detail request start DownloadActivity. The second lets that
        // activity's downloads and follow-up launch finish.
        AppHost.settle();
        DownloadActivity download = AppHost.<DownloadActivity>open(next(DownloadActivity.class)).get();
        AppHost.settle();
        return download;
    }

    private static Intent next(Class<?> screen) {
        Intent intent = AppHost.next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Each entry's content is its own name, so reading an extracted file shows which entry it came
     * from.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }
}
