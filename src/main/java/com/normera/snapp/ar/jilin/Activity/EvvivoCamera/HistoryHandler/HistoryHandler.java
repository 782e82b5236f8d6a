/*
 * Keeps a process-wide singleton that owns the one open history database, forwards history reads
 * and writes to Database3Helper, and replays stored actions. startDatabase opens the database
 * through the helper, and deinitDB closes both, so callers bracket their calls between them. Each
 * data method hands db to the helper with setDatabase and then delegates; while db is null it does
 * nothing or returns an empty list. playAction either sends an online request through
 * ActionsHandler, with this object as the delegate that shows a failure dialog, or reads the
 * stored row and starts an activity chosen by its target_type.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.normera.snapp.ar.jilin.Activity.DisplayHandler.SlideshowActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.VideoActivity;
import com.normera.snapp.ar.jilin.Activity.DisplayHandler.WebsiteActivity;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ActionsHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ActionsHandlerDelegate;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryHandler implements ActionsHandlerDelegate {
    private final String TAG = "HistoryHandler";
    public final String db_name = "SnappSQL";
    /**
     * Passed to Database3Helper's write methods and used by its onCreate and onUpgrade; the read
     * query there spells the same name literally.
     */
    public final String table_name = "image_target";
    /**
     * These strings are matched against the stored target_type column in doPlayHistoryAction.
     */
    public static final String VIDEO_TARGET_STRING = "Video";
    public static final String ONTEXTURE_VIDEO_TARGET_STRING = "OnTextureVideo";
    public static final String WEBSITE_TARGET_STRING = "Website";
    public static final String AUDIO_TARGET_STRING = "PlayAudio";
    public static final String PHOTOFRAME_TARGET_STRING = "Photoframe";
    public static final String PANORAMA_TARGET_STRING = "Panorama";
    public static final String MAP_TARGET_STRING = "Map";
    public static final String SLIDESHOW_TARGET_STRING = "Slideshow";
    public static final String RECORDER_TARGET_STRING = "RecordAudio";
    
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static HistoryHandler _instance = null;
    
    protected SQLiteDatabase db;
    /**
     * Set by playAction. onHandleActionFailed and doPlayHistoryAction both use it, so playAction
     * must run before either.
     */
    Activity mActivity;
    /**
     * Recorded by startDatabase. deinitDB closes and drops the helper only when it is VERSION_3.
     */
    public DBVersion currentDBVer;
    
    /**
     * Only VERSION_3 opens a database. Starting with VERSION_1 leaves db null, so every data
     * method does nothing.
     */
    public enum DBVersion {
    	VERSION_1,
		VERSION_3;
    }
    
    private Database3Helper db3Helper;
    
    public static HistoryHandler getInstance() {
        if (null == _instance) {
        	_instance = new HistoryHandler();
        }
        return _instance;
    }
    
    public SQLiteDatabase getDatabase(){
    	return db;
    }

    public void startDatabase(Context context) {
    	startDatabase(context, DBVersion.VERSION_3);
    }
    
    /**
     * A database that is already open is kept as it is, yet currentDBVer is still overwritten with
     * ver.
     */
    public void startDatabase(Context context, DBVersion ver) {
    	currentDBVer = ver;
    	if((db == null) || (!db.isOpen())) {
    		if(ver == DBVersion.VERSION_3){
    			db3Helper = new Database3Helper(context, db_name);
    			db = db3Helper.getWritableDatabase();
    		}
    	}
    }
    
    /**
     * Closes the database first, then the helper, and nulls both. If db is already closed, nothing
     * changes and the helper is kept.
     */
    public void deinitDB(){
    	if(db!=null){
    		if(db.isOpen()){
    			db.close();
    			db = null;
    			if(currentDBVer==DBVersion.VERSION_3){
    				db3Helper.close();
    				db3Helper = null;
    			}
    		}
    	}
    }

    /**
     * A null title or targetID makes this a no-op, so no row is created without them.
     */
    public void insertOrUpdateImageData(String title, String targetID, String actionID, String actionTitle,
                                        String type, String handleData, String handleExtra) {
    	Log.i(TAG, "insertOrUpdateImageData");
    	if (db != null)
    		if ((title != null) && (targetID != null)) {
        		db3Helper.setDatabase(db);
        		db3Helper.insertOrUpdateImageData(table_name, title, targetID, actionID, actionTitle, type,
						handleData, handleExtra);
    		}
    }

    public void updateImageThumbnail(String targetID, String actionID, String actionTitle, String thumbnailPath) {
    	Log.i(TAG, "updateImageThumbnail");
    	if (db != null)
    		if (targetID != null) {
				db3Helper.setDatabase(db);
				db3Helper.updateImageThumbnail(table_name, targetID, actionID, actionTitle, thumbnailPath);
    		}
    }

	/**
	 * Passing "" as actionID removes every action stored for the target.
	 */
	public void removeImageData(String targetID, String actionID) {
		if (db != null)
			if (targetID != null) {
				db3Helper.setDatabase(db);
				db3Helper.removeImageData(table_name, targetID, actionID);
			}
	}
    
    public ArrayList<HashMap<String, Object>> getHistoryListArray() {
    	ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
    	if (db != null) {
			db3Helper.setDatabase(db);
			result = db3Helper.getHistoryListArray();
		}
    	return result;
    }
    
    /**
     * -1 as action_id asks the helper for every action of the target.
     */
    public ArrayList<HashMap<String, Object>> getHistoryListDetail(int target_id) {
    	ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
    	if (db != null) {
			db3Helper.setDatabase(db);
			result = db3Helper.getHistoryListDetail(target_id, -1);
		}
    	return result;
    }
    
    @Override
	public void onHandleActionSuccess(String result, String targetID,
			String actionID, String requestKey) {

	}

	/**
	 * The dialog is posted to the UI thread so that it is built there whichever thread reports the
	 * failure.
	 */
	@Override
	public void onHandleActionFailed(String requestKey) {
		Log.i(TAG, "onHandleActionFailed");
		
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity).setTitle(EvvivoAppControl.getInstance().appName)
        		.setMessage(R.string.target_play_fail)
				.setNeutralButton(R.string.confirmButton, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();
							}
						})
						.show();
			}
		});
	}
	
	/**
	 * Offline playback runs only when exactly one stored row matches the pair. No match or
	 * duplicate rows start nothing.
	 */
	public void playAction(Activity mActivity, int target_id, int action_id, boolean isOnline) {
    	this.mActivity = mActivity;
    	if(isOnline){
    		ActionsHandler actionsHandler = new ActionsHandler(this, mActivity,
    				String.valueOf(target_id), String.valueOf(action_id));
    		actionsHandler.handleActionRequest();
    	}else{
    		ArrayList<HashMap<String, Object>> result;
    		HashMap<String, Object> actionObject;
    		if(db!=null){
    			db3Helper.setDatabase(db);
    			result = db3Helper.getHistoryListDetail(target_id, action_id);
    			if(result.size()==1){
        			actionObject = result.get(0);
        			Log.i(TAG, actionObject.toString());
        			doPlayHistoryAction(actionObject);
        		}
    		}
    	}
    }
	
	/**
	 * A null target_type would throw in the string switch, so stored rows need a type. Panorama is
	 * opened like a website, as a URL in WebsiteActivity. Audio and recorder types fall through to
	 * default and start nothing.
	 */
	private void doPlayHistoryAction(HashMap<String, Object> actionObject) {		
    	if (actionObject != null) {
    		String type = (String) actionObject.get("target_type");
    		switch (type) {
    		case VIDEO_TARGET_STRING:
    		case ONTEXTURE_VIDEO_TARGET_STRING:
    			String videoURL = (String) actionObject.get("target_handle");
    			Intent intent = new Intent(mActivity.getBaseContext(), VideoActivity.class);
				intent.putExtra("videoPath", videoURL);
				mActivity.startActivity(intent);
    			break;
			case PANORAMA_TARGET_STRING:
    		case WEBSITE_TARGET_STRING:
    			String websiteURL = (String) actionObject.get("target_handle");
    			Intent websiteIntent = new Intent(mActivity.getBaseContext(), WebsiteActivity.class);
				websiteIntent.putExtra("url", websiteURL);
				mActivity.startActivity(websiteIntent);
    			break;
    		// target_handle and target_extra hold ';'-separated lists. Example: "a.jpg;b.jpg"
    		// becomes [a.jpg, b.jpg], paired by index with the captions.
    		case SLIDESHOW_TARGET_STRING:
    			Intent slideshowIntent = new Intent(mActivity.getBaseContext(), SlideshowActivity.class);
    			slideshowIntent.putStringArrayListExtra("imagePath", strSplit(
						(String) actionObject.get("target_handle"), ";"));
    			slideshowIntent.putStringArrayListExtra("imageCaption", strSplit(
						(String) actionObject.get("target_extra"), ";"));
    			mActivity.startActivity(slideshowIntent);
    			break;
    		// target_handle must be a JSON object with map_title, map_content, map_latitude and
    		// map_longitude. A missing key raises JSONException, which is printed, and no activity
    		// starts. If the checked package is installed, an intent URI for it is built;
    		// otherwise a web map URL opens in WebsiteActivity.
    		case MAP_TARGET_STRING:
				try {
					JSONObject object = new JSONObject((String) actionObject.get("target_handle"));
					String map_title = object.getString("map_title");
					String map_content = object.getString("map_content");
					String map_latitude = object.getString("map_latitude");
					String map_longitude = object.getString("map_longitude");
					if(isInstalled("com.baidu.BaiduMap")){
						// Intent.getIntent parses the intent: URI string, which is where the
						// caught URISyntaxException can come from.
						Intent mapIntent = Intent.getIntent("intent://map/marker?location=" + map_latitude + "," + map_longitude
								+ "&title=" + Uri.encode(map_title) + "&content=" + Uri.encode(map_content) + "&coord_type=bd09ll&src=" +
								EvvivoAppControl.getInstance().appName + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						mActivity.startActivity(mapIntent);
					}else{
						Intent mapIntent = new Intent(mActivity.getBaseContext(), WebsiteActivity.class);
						String mapUrl = "http://m.amap.com/?q=" + map_latitude + "," + map_longitude + "&name=" + Uri.encode(map_title);
						mapIntent.putExtra("url", mapUrl);
						mActivity.startActivity(mapIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
    			break;
    		case AUDIO_TARGET_STRING:
    		case RECORDER_TARGET_STRING:
    		default:
    			break;
    		}
    	}
    }

	/**
	 * Checks whether an app is installed through the package manager.
	 */
	private boolean isInstalled(String packageName) {
        // A package counts as installed only if it has a launchable activity.
        return mActivity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

	/**
	 * String.split takes a regex and drops trailing empty pieces. For example, "a;b;" gives [a,
	 * b], while "" gives a single empty string.
	 */
	private ArrayList<String> strSplit(String string, String sSep) {
		String[] stringArr = string.split(sSep);
		ArrayList<String> result = new ArrayList<>();
		for(int i=0; i<stringArr.length; i++){
			result.add(stringArr[i]);
		}
		return result;
	}
}
