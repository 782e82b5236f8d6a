/*
 * Exposes the scan history to the Cordova web layer through execute, which dispatches on the
 * action name. Each database action opens the database through the HistoryHandler singleton, does
 * its single call, and closes it again. Lists come back as a JSON array of objects built from the
 * helper's maps. Sharing loads the image at a given path, inserts it into the media store and
 * opens a share chooser. execute returns true for every action name, and unknown names never reach
 * the callback.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPlugin extends CordovaPlugin {

	final String TAG = "HistoryPlugin";
	/**
	 * Overwritten on every execute call, so it always refers to the latest request.
	 */
	private CallbackContext callbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "[execute] Enter: " + action);

		this.callbackContext = callbackContext;

		HistoryHandler handler = HistoryHandler.getInstance();
		// The database is opened and closed around the single read, so no connection stays open
		// between calls.
		if (action.equals("getHistoryList")) {

			handler.startDatabase(cordova.getActivity().getApplicationContext());
			ArrayList<HashMap<String, Object>> historyList = handler.getHistoryListArray();
			handler.deinitDB();

			JSONArray result = new JSONArray();
			for (int i=0; i<historyList.size(); i++) {
				HashMap<String, Object> history = historyList.get(i);
				// Each map holds only string values keyed by column name, so each becomes a flat
				// JSON object.
				JSONObject object = new JSONObject(history);
				result.put(object);
			}
			Log.i(TAG, result.toString());
			this.callbackContext.success(result);

		} else if (action.equals("getHistoryListDetail")) {

			// args.getInt throws JSONException when the first argument is missing or not a number,
			// and execute lets it propagate.
			int target_id = args.getInt(0);

			handler.startDatabase(cordova.getActivity().getApplicationContext());
			ArrayList<HashMap<String, Object>> historyList = handler.getHistoryListDetail(target_id);
			handler.deinitDB();

			JSONArray result = new JSONArray();
			for (int i=0; i<historyList.size(); i++) {
				HashMap<String, Object> history = historyList.get(i);
				JSONObject object = new JSONObject(history);
				result.put(object);
			}
			this.callbackContext.success(result);

		} else if (action.equals("shareHistoryTarget")) {

			String share_path = args.getString(0);

			// When the file does not exist, nothing is shared, but the callback still reports
			// success.
			File imgFile = new File(share_path);
			if(imgFile.exists()){
				Bitmap b = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				b.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				// insertImage stores the bitmap in the media store and returns its content URI as
				// a string, which becomes the share stream.
				String path = MediaStore.Images.Media.insertImage(cordova.getActivity().getBaseContext().getContentResolver(), b, "Title", null);
				Uri imageUri =  Uri.parse(path);
				share.putExtra(Intent.EXTRA_STREAM, imageUri);
				cordova.getActivity().startActivity(Intent.createChooser(share, "Select"));
			}

			this.callbackContext.success();

		} else if (action.equals("playHistoryAction")) {

			int target_id = args.getInt(0);
			int action_id = args.getInt(1);

			// deinitDB runs right after playAction returns. This is only enough for the offline
			// path, because its row lookup finishes synchronously before the close.
			handler.startDatabase(cordova.getActivity().getApplicationContext());
			handler.playAction(cordova.getActivity(), target_id, action_id,
					EvvivoAppControl.getInstance().isOnline(cordova.getActivity().getBaseContext()));
			handler.deinitDB();

			this.callbackContext.success();

		}
		// Returning true tells Cordova that the action was handled, even when its name matched no
		// branch.
		return true;
	}

}
