/*
 * Turns one image target's action data map into a DownloadActivity launch. handleData stores the
 * map first, because the per-type helpers read it from the field. Remote paths and extras are
 * picked by targetType. A targetID folder and a targetID/actionID subfolder are made in the app's
 * external files directory. Each remote path maps to a same-named file in the action folder, and
 * the thumbnail goes in the target folder.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.DownloadHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ImageTargetHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadTargetHelper {
    private Activity mActivity;
    private Context mContext;
    private HashMap<String, Object> data;

    final String TAG = "DownloadTargetHelper";

    public DownloadTargetHelper(Activity activity) {
        super();
        mContext = activity.getBaseContext();
        mActivity = activity;
    }


    @SuppressWarnings("unchecked")
    public void handleData(HashMap<String, Object> data) {
        Log.i(TAG, "handleData");
        this.data = data;
        String targetID = (String) data.get("target_id");
        String actionID = (String) data.get("action_id");
        String target_title = (String) data.get("target_title");
        String action_title = (String) data.get("action_title");
        ImageTargetHandler.TargetType targetType = (ImageTargetHandler.TargetType) data.get("targetType");
        ArrayList<String> downloadPath = getDownloadPath(targetType);
        // The target folder is made before the action folder, because makeFolder uses mkdir, which
        // creates only the last level of a path.
        File targetFolder = makeFolder(targetID);
        File actionFolder = makeFolder(targetID + File.separator + actionID);
        ArrayList<String> targetData = getTargetData(downloadPath, actionFolder);
        String thumbnailPath = (String) data.get("thumbnailPath");
        String localThumbnailPath = targetFolder.getAbsolutePath() + File.separator + getBaseName(thumbnailPath);
        ArrayList<String> extra = getExtraData(targetType);

        Intent downloadIntent = new Intent(mContext, DownloadActivity.class);
        // The intent is started from the base context, and a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity.
        downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        downloadIntent.putExtra("targetID", targetID);
        downloadIntent.putExtra("actionID", actionID);
        downloadIntent.putExtra("target_title", target_title);
        downloadIntent.putExtra("action_title", action_title);
        downloadIntent.putExtra("thumbnailPath", thumbnailPath);
        downloadIntent.putExtra("localThumbnailPath", localThumbnailPath);
        downloadIntent.putExtra("targetType", targetType);
        downloadIntent.putExtra("actionFolderPath", actionFolder.getAbsolutePath());
        // downloadPath and targetData are parallel lists: DownloadActivity saves downloadPath[i]
        // to targetData[i].
        downloadIntent.putStringArrayListExtra("downloadPath", downloadPath);
        downloadIntent.putStringArrayListExtra("targetData", targetData);
        downloadIntent.putStringArrayListExtra("extraData", extra);
        mContext.startActivity(downloadIntent);
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> getExtraData(ImageTargetHandler.TargetType targetType) {
        ArrayList<String> extra = new ArrayList<String>();
        switch (targetType) {
            case TARGET_IS_WEBSITE:
                extra.add((String) data.get("website"));
                break;
            case TARGET_IS_MAP:
                extra.add((String) data.get("map_data"));
                break;
            case TARGET_IS_SLIDESHOW:
                String[] extraData = (String[]) data.get("imageCaption");
                for (int i = 0; i < extraData.length; i++) {
                    extra.add(extraData[i]);
                }
                break;
            case TARGET_IS_PANORAMA_HTML:
                extra.add((String) data.get("panorama"));
                break;
            case TARGET_IS_3D_OBJECT:
            case TARGET_IS_ON_TEXTURE_VIDEO:
                extra.add((String) data.get("ontexture_extra"));
                break;
        }
        return extra;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> getDownloadPath(ImageTargetHandler.TargetType targetType) {
        ArrayList<String> downloadPath = new ArrayList<String>();
        String[] paths;
        switch (targetType) {
            case TARGET_IS_VIDEO:
                downloadPath.add((String) data.get("videoPath"));
                break;
            case TARGET_IS_SLIDESHOW:
                paths = (String[]) data.get("imagePath");
                for (int i = 0; i < paths.length; i++) {
                    downloadPath.add(paths[i]);
                }
                break;
            case TARGET_IS_PANORAMA_ZIP:
                downloadPath.add((String) data.get("panorama_zip"));
                break;
            case TARGET_IS_3D_OBJECT:
            case TARGET_IS_ON_TEXTURE_VIDEO:
            case TARGET_IS_PANORAMA_SPHERE:
                downloadPath.add((String) data.get("ontexture_data"));
                break;
        }
        return downloadPath;
    }

    /**
     * Remote paths that share a base name map to the same local file, so the later download
     * overwrites the earlier one.
     */
    private ArrayList<String> getTargetData(List<String> downloadPath, File actionFolder) {
        ArrayList<String> targetData = new ArrayList<String>();
        String local;
        for (int i = 0; i < downloadPath.size(); i++) {
            local = actionFolder.getAbsolutePath() + File.separator + getBaseName(downloadPath.get(i));
            targetData.add(local);
        }
        return targetData;
    }

    private String getBaseName(String path) {
        // Keeps the text after the last '/' and drops any query, e.g. "media/clip.mp4?v=2" gives
        // "clip.mp4". A path with no '/' is kept whole, apart from its query.
        String baseName = path.substring(path.lastIndexOf('/') + 1, path.length());
        if (baseName.contains("?")) {
            int splitPos = baseName.indexOf("?");
            baseName = baseName.substring(0, splitPos);
        }
        return baseName;
    }

    private File makeFolder(String folderName) {
        // getExternalFilesDir(null) is the app-specific external storage root. folderName is
        // appended after a '/' and may itself contain a separator, as for targetID/actionID.
        File dir = mContext.getExternalFilesDir(null);
        String s = dir.getAbsolutePath();
        File targetDir = new File(s + "/" + folderName);
        if (!targetDir.exists() || !targetDir.isDirectory()) {
            targetDir.mkdir();
        }

        return targetDir;
    }

}
