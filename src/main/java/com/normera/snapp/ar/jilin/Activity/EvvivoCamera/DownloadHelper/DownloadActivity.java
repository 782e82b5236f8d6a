/*
 * Shows a progress screen that fetches an image target's thumbnail and action files, records them
 * in history, and then opens the matching viewer. onCreate reads parallel remote and local path
 * lists and per-type extras from the intent. downloadTargetImage fetches the thumbnail if it is
 * absent. downloadTargetData records it and starts one FileDownload per path, and the delegate
 * callbacks count completions until playAction runs. playAction opens a web, map, video or
 * slideshow screen, returns on-texture data through EvvivoAppControl, or has the inner ZipFile
 * task unpack a panorama first.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.DownloadHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.normera.snapp.ar.jilin.Activity.DisplayHandler.SlideshowActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.VideoActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.WebsiteActivity;
import com.normera.snapp.ar.jilin.Activity.FileHandler.FileDownload;
import com.normera.snapp.ar.jilin.Activity.FileHandler.FileDownloadDelegate;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ImageTargetHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler.HistoryHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity implements FileDownloadDelegate {
    private final String TAG = "DownloadActivity";

    /**
     * Remote sources, one per action file. Index i pairs with the same index in targetData, which
     * holds the local path that file is saved to.
     */
    private ArrayList<String> downloadPath;
    private ArrayList<String> targetData;
    /**
     * Per-type payload from the caller: a URL for website and panorama HTML, map JSON, slideshow
     * captions, or an on-texture JSON object. It is empty for the other types.
     */
    private ArrayList<String> extraData;
    private String localThumbnailPath;
    /**
     * Number of action-file downloads that have reported finished. It is reset to 0 before a batch
     * starts and compared with downloadPath.size() to decide when to play.
     */
    private int downloadedCnt;
    private String actionFolderPath;

    /**
     * Tasks of the current batch, kept so onCancelDownload can cancel each one. It stays null when
     * no batch was started.
     */
    private ArrayList<FileDownload> downloadoperations;
    ImageTargetHandler.TargetType targetType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.download_activity);
        downloadPath = getIntent().getStringArrayListExtra("downloadPath");
        targetData = getIntent().getStringArrayListExtra("targetData");
        extraData = getIntent().getStringArrayListExtra("extraData");
        localThumbnailPath = getIntent().getStringExtra("localThumbnailPath");
        actionFolderPath = getIntent().getStringExtra("actionFolderPath");
        targetType = (ImageTargetHandler.TargetType) getIntent().getSerializableExtra("targetType");

        Button btn = (Button) findViewById(R.id.cancel_download);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelDownload();
            }
        });

        downloadTargetImage();
    }

    private void downloadTargetImage() {
        Log.i(TAG, "downloadTargetImage");
        // If the thumbnail is already on disk, the chain moves straight on. Otherwise FileDownload
        // saves it to localThumbnailPath and reports back under the key "downloadTargetImage",
        // whose callback calls downloadTargetData.
        String thumbnailPath = getIntent().getStringExtra("thumbnailPath");
        String localThumbnailPath = getIntent().getStringExtra("localThumbnailPath");
        File file = new File(localThumbnailPath);
        if (file.exists()) {
            downloadTargetData();
        } else {
            FileDownload fd = new FileDownload(this, "downloadTargetImage");
            fd.execute(thumbnailPath, localThumbnailPath);
        }

    }

    private void downloadTargetData() {
        // An empty local thumbnail path skips this step. Otherwise the thumbnail is recorded
        // against the target and action IDs, with the history database opened and closed around
        // the single call.
        if (localThumbnailPath.length() > 0) {
            HistoryHandler.getInstance().startDatabase(this, HistoryHandler.DBVersion.VERSION_3);
            HistoryHandler.getInstance().updateImageThumbnail(
                    getIntent().getStringExtra("targetID"),
                    getIntent().getStringExtra("actionID"),
                    getIntent().getStringExtra("action_title"),
                    localThumbnailPath
            );

            HistoryHandler.getInstance().deinitDB();
        }
        // Types with nothing to fetch, or whose local files all already exist, play at once. An
        // empty targetData list counts as all present.
        if (!typeNeedDownload() || checkAllLocalFileExist(targetData)) {
            ((ProgressBar) findViewById(R.id.downloadPB)).setProgress(100);
            playAction();
        } else {
            // Loose files left in the action folder by an earlier attempt are deleted first, so a
            // half-written file cannot later pass checkAllLocalFileExist. Subfolders, such as an
            // unpacked panorama, are kept.
            File actionFolder = new File(actionFolderPath);
            for (File child : actionFolder.listFiles())
                if (!child.isDirectory()) {
                    child.delete();
                }
            downloadedCnt = 0;
            downloadoperations = new ArrayList<FileDownload>();
            // All FileDownload tasks start together, so files may finish in any order. Completion
            // is tracked by the counter, not by the index.
            for (int i = 0; i < downloadPath.size(); i++) {
                FileDownload fd = new FileDownload(DownloadActivity.this, "downloadTargetData");
                downloadoperations.add(fd);
                fd.execute(downloadPath.get(i), targetData.get(i));
            }
        }
    }

    /**
     * Website, map and panorama HTML targets are shown from extraData alone and return false.
     * Every other type returns true.
     */
    private boolean typeNeedDownload() {
        boolean download = true;
        switch (targetType) {
            case TARGET_IS_WEBSITE:
                download = false;
                break;
            case TARGET_IS_MAP:
                download = false;
                break;
            case TARGET_IS_PANORAMA_HTML:
                download = false;
                break;
        }
        return download;
    }

    private void onCancelDownload() {
        Log.i(TAG, "onCancelDownload");
        // Each task is cancelled with interruption allowed. The null check covers a cancel made
        // before any batch started, such as during the thumbnail download.
        if (downloadoperations != null) {
            for (int i = 0; i < downloadoperations.size(); i++) {
                downloadoperations.get(i).cancel(true);
            }
        }

        // remove the local action files
        for (int i = 0; i < targetData.size(); i++) {
            File file = new File(targetData.get(i));
            if (file.exists()) {
                file.delete();
            }
        }

        finish();
    }


    @Override
    public void onDownloadFinished(String requestKey) {
        Log.i(TAG, "onDownloadFinished: " + requestKey);
        // When the thumbnail finishes, the chain moves on to the action files. Each finished
        // action file bumps the count; in a multi-file batch the bar then shows the completed
        // share, e.g. 2 of 3 gives round(66.67) = 67.
        if (requestKey == "downloadTargetImage") {
            downloadTargetData();
        } else if (requestKey == "downloadTargetData") {
            downloadedCnt++;
            ProgressBar pb = (ProgressBar) findViewById(R.id.downloadPB);

            if (downloadPath.size() > 1) {
                int progress = Math.round(((float) downloadedCnt / (float) downloadPath.size()) * 100);
                pb.setProgress(progress);
            }

            // Once every file has reported, the bar is pinned to 100 and the action plays. With a
            // single file, the progress along the way comes from onDownloadProgressing instead.
            if (downloadedCnt >= downloadPath.size()) {
                pb.setProgress(100);
                playAction();
            }
        }
    }

    @Override
    public void onDownloadFail(String requestKey) {
        Log.i(TAG, "onDownloadFail");
        // Only a failed action file runs the cancel path, which deletes all local action files and
        // finishes. A failed thumbnail is just logged.
        if (requestKey == "downloadTargetData") {
            onCancelDownload();
        }
    }

    @Override
    public void onDownloadProgressing(String requestKey, Integer... progress) {
        // Per-download progress is shown only for a single-file batch. With several files, the bar
        // shows file counts set in onDownloadFinished.
        if (requestKey == "downloadTargetData" && downloadPath.size() == 1) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.downloadPB);
            pb.setProgress(progress[0]);

        }
    }

    private void removeAllLocalFile(List<String> targetData) {
        for (int i = 0; i < targetData.size(); i++) {
            File file = new File(targetData.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Returns true only if every path exists, stopping at the first missing one. An empty list
     * returns true.
     */
    private boolean checkAllLocalFileExist(List<String> targetData) {
        boolean exist = true;
        for (int i = 0; i < targetData.size() && exist; i++) {
            File file = new File(targetData.get(i));
            if (exist && file.exists()) {
                exist = true;
            } else {
                exist = false;
            }
        }
        return exist;
    }

    /**
     * Puts the separator only between items, e.g. ["a.jpg","b.jpg"] with ";" gives "a.jpg;b.jpg".
     * An empty list gives an empty string.
     */
    private String strJoin(ArrayList<String> aArr, String sSep) {
        StringBuilder sbStr = new StringBuilder();
        int length = aArr.size();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sbStr.append(sSep);
            }
            sbStr.append(aArr.get(i));
        }
        return sbStr.toString();
    }

    /**
     * Opens the viewer for targetType and collects a history type and content. Any case that
     * leaves dbType empty writes no history entry.
     */
    private void playAction() {
        Log.i(TAG, "playAction: " + targetType.name());
        String dbType = "";
        String dbContent = "";
        String dbExtra = "";

        switch (targetType) {
            case TARGET_IS_PANORAMA_HTML:
            case TARGET_IS_WEBSITE:
                // Panorama HTML shares the website path: the first extraData item is the URL
                // opened in WebsiteActivity, and only the history label differs.
                String url = extraData.get(0);
                dbType = "Website";
                if (targetType == ImageTargetHandler.TargetType.TARGET_IS_PANORAMA_HTML) {
                    dbType = "Panorama";
                }


                dbContent = url;
                Intent intent = new Intent(getBaseContext(), WebsiteActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                break;

            case TARGET_IS_MAP:
                JSONObject mapSpec = null;
                try {
                    // The map JSON must carry a title, content, latitude and longitude. A missing
                    // field throws JSONException before dbType is set, so nothing opens and no
                    // history is saved.
                    mapSpec = new JSONObject(extraData.get(0));
                    String map_title = mapSpec.getString("map_title");
                    String map_content = mapSpec.getString("map_content");
                    String map_latitude = mapSpec.getString("map_latitude");
                    String map_longitude = mapSpec.getString("map_longitude");

                    dbType = "Map";
                    dbContent = extraData.get(0);

                    // If the map app checked here has a launcher, a marker intent is built from
                    // the coordinates and the URI-encoded title and content; otherwise a web map
                    // page opens in WebsiteActivity. A URISyntaxException is caught after dbType
                    // is set, so history is still written.
                    if (isInstalled("com.baidu.BaiduMap")){
                        Intent mapIntent = Intent.getIntent("intent://map/marker?location=" + map_latitude + "," + map_longitude +
                                "&title="+ Uri.encode(map_title) + "&content="+ Uri.encode(map_content) +"&coord_type=bd09ll&src="+
                                EvvivoAppControl.getInstance().appName + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                        startActivity(mapIntent);
                    } else {
                        Intent intentHTML=new Intent(this,WebsiteActivity.class);
                        String url_map ="http://m.amap.com/?q=" +map_latitude+","+map_longitude+"&name="+Uri.encode(map_title);
                        intentHTML.putExtra("url",url_map);
                        startActivity(intentHTML);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                break;
            case TARGET_IS_VIDEO:
                String videoPath = targetData.get(0);
                dbType = "Video";
                dbContent = videoPath;

                Intent videoIntent = new Intent(getBaseContext(), VideoActivity.class);
                videoIntent.putExtra("videoPath", videoPath);
                startActivity(videoIntent);
                break;

            case TARGET_IS_SLIDESHOW:
                dbType = "Slideshow";
                // The local image paths and the captions are each stored as one ";"-joined string,
                // while the lists themselves go to SlideshowActivity.
                dbContent = strJoin(targetData, ";");
                dbExtra = strJoin(extraData, ";");

                Intent slideshowIntent = new Intent(getBaseContext(), SlideshowActivity.class);
                slideshowIntent.putStringArrayListExtra("imagePath", targetData);
                slideshowIntent.putStringArrayListExtra("imageCaption", extraData);
                startActivity(slideshowIntent);
                break;

            case TARGET_IS_3D_OBJECT:
                // 3D objects and panorama spheres set no dbType, so only the on-texture video case
                // is recorded in history. All three hand their data to handleOnTexture, which
                // finishes this activity.
                Map<String, Object> onTexture3DData = new HashMap<String, Object>();
                onTexture3DData.put("ontexture_type", "object");
                onTexture3DData.put("object_url", targetData.get(0));

                handleOnTexture(onTexture3DData);
                break;

            case TARGET_IS_ON_TEXTURE_VIDEO:
                Map<String, Object> onTextureVideoData = new HashMap<String, Object>();
                onTextureVideoData.put("ontexture_type", "video");
                onTextureVideoData.put("video_url", targetData.get(0));

                dbType = "OnTextureVideo";
                dbContent = String.valueOf(targetData.get(0));

                handleOnTexture(onTextureVideoData);
                break;

            case TARGET_IS_PANORAMA_SPHERE:
                Map<String, Object> onTexturePanoramaData = new HashMap<String, Object>();
                onTexturePanoramaData.put("ontexture_type", "panorama");
                onTexturePanoramaData.put("panorama_url", targetData.get(0));

                handleOnTexture(onTexturePanoramaData);
                break;

            case TARGET_IS_PANORAMA_ZIP:
                // If index.html already exists in the action folder, the page opens at once.
                // Otherwise the downloaded zip is unpacked in the background, and ZipFile opens
                // the page afterwards. History is written below in both cases, before any
                // unpacking completes.
                String localHTMLPath = actionFolderPath + File.separator + "index.html";
                dbType = "Panorama";
                dbContent = localHTMLPath;

                File cacheFile = new File(localHTMLPath);
                if (!cacheFile.exists()) {
                    String zipCachePath = targetData.get(0);
                    doUnzip(zipCachePath, actionFolderPath);
                } else {
                    startWeb();
                }

                break;
        }

        // Save to history
        if (dbType.length() > 0) {
            // Each history write opens the database, inserts or updates one entry with the
            // intent's titles and IDs, and closes it again.
            HistoryHandler.getInstance().startDatabase(getBaseContext(), HistoryHandler.DBVersion.VERSION_3);
            HistoryHandler.getInstance().insertOrUpdateImageData(getIntent().getStringExtra("target_title"),
                    getIntent().getStringExtra("targetID"),
                    getIntent().getStringExtra("actionID"),
                    getIntent().getStringExtra("action_title"),
                    dbType,
                    dbContent,
                    dbExtra);
            HistoryHandler.getInstance().deinitDB();
        }
    }

    private boolean isInstalled(String packageName) {
        // A package counts as installed only when the package manager offers a launch intent for
        // it.
        return getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }


    /**
     * The result goes back through EvvivoAppControl, not through an intent: the JSON string is
     * stored, the flag is set, and this activity finishes. If extraData's first item is not valid
     * JSON, the JSONException skips all three steps.
     */
    private void handleOnTexture(Map<String, Object> onTextureData) {
        JSONObject json = null;
        try {
            if (extraData != null && extraData.size() > 0) {
                JSONObject onTextureExtra = new JSONObject(extraData.get(0));
                json = formatJson(onTextureData, onTextureExtra);
            } else {
                json = formatJson(onTextureData, null);
            }

            EvvivoAppControl.getInstance().isRequestResultGot = true;
            EvvivoAppControl.getInstance().requestResult = json.toString();
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the base map first and the extra object's keys after it, so an extra key with the
     * same name replaces the base value. Any error is logged, and the JSON built so far is
     * returned.
     */
    private JSONObject formatJson(Map<String, Object> onTextureData, JSONObject extraObj) {
        JSONObject json = new JSONObject();
        try {
            for (String key : onTextureData.keySet()) {
                json.put(key, onTextureData.get(key));
            }
            if (extraObj != null) {
                Iterator<?> keys = extraObj.keys();

                while (keys.hasNext()) {
                    String currentKey = (String) keys.next();
                    Log.d(TAG, "[formatJson] currentKey:[" + currentKey + "] value:" + extraObj.get(currentKey));
                    json.put(currentKey, extraObj.get(currentKey));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "[formatJson] " + e.getMessage());
        }
        return json;
    }

    private void startWeb() {
        String url = actionFolderPath + File.separator + "index.html";
        Log.i(TAG, url);
        Intent intent = new Intent(getBaseContext(), WebsiteActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void doUnzip(String zipfilename, String destination) {
        ZipFile openZipFile = new ZipFile();
        openZipFile.execute(zipfilename, destination);
    }

    /**
     * Canonicalises both paths and accepts the entry only if it is the destination itself or lies
     * beneath it. For example, destination /d with entry "../x" resolves to /x, which lacks the
     * "/d/" prefix, so an IOException aborts the unpack.
     */
    private File resolveZipEntry(String destination, String entryName) throws IOException {
        File base = new File(destination).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside destination: " + entryName);
        }
        return target;
    }

    /**
     * Unpacks a panorama archive off the main thread. It takes the zip path or URL and the
     * destination folder, and returns the destination on success or null on any error.
     */
    public class ZipFile extends AsyncTask<String, Integer, String> {

        protected String zipFileName;
        protected String destination;

        @Override
        protected void onProgressUpdate(Integer... values) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.downloadPB);
            pb.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            ProgressBar pb = (ProgressBar) findViewById(R.id.downloadPB);
            pb.setProgress(0);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, meaning an exception while unpacking, runs the cancel path. Otherwise
            // the unpacked index page opens.
            if (result != null) {
                startWeb();
            } else {
                onCancelDownload();
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            zipFileName = arg0[0];
            destination = arg0[1];

            Log.d(TAG, "[doInBackground] zipFileName:" + zipFileName);
            Log.d(TAG, "[doInBackground] destination:" + destination);
            
            ZipInputStream zis = null;
            try {
                int BUFFER = 2048;
                InputStream rawStream = null;
                if (zipFileName.contains("http://")) {
                    URL url = new URL(zipFileName);
                    URLConnection conn = url.openConnection();
                    rawStream = conn.getInputStream();
                } else {
                    rawStream = new FileInputStream(zipFileName);
                }

                zis = new ZipInputStream(
                        new BufferedInputStream(rawStream));
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {

                    int count;
                    byte data[] = new byte[BUFFER];
                    // Every entry path is checked before anything is written, so one rejected
                    // entry fails the whole task.
                    File newFile = resolveZipEntry(destination, entry.getName());

                    if (!entry.isDirectory()) {
                    // Parent folders are made first, because a ZIP may list a file before its
                    // directory entry or without one.
                    newFile.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(newFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                    BUFFER);
                    try {
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }

                    // write the current buffer:
                    dest.flush();
                    } finally {
                    // Closing in finally releases the file even when a read fails, and the
                    // exception still reaches the outer catch.
                    dest.close();
                    }
                    } else {

                        if (!newFile.exists())
                        newFile.mkdir();
                    }


                }
            } catch (Exception e) {
                Log.e(TAG, "[doInBackground] " + e.getMessage());
                return null;
            } finally {
                try {
                    // Closing here covers success, failure and the early return. A close error is
                    // ignored.
                    if (zis != null) zis.close();
                } catch (IOException e) {
                }
            }


            return destination;

        }
    }

}
