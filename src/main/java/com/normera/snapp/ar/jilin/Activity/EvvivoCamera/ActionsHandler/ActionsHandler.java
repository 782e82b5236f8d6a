/*
 * Fetches the details of one action attached to an image target from the REST server and turns the
 * JSON reply into a download request. handleActionRequest starts a GET whose replies come back
 * through the ServerRequestDelegate callbacks. A successful reply goes raw to the
 * ActionsHandlerDelegate, then handleActionData parses it into an ImageTargetHandler, and
 * handleAction copies that object's fields into a key-value map for DownloadTargetHelper. Parse
 * failures are reported through onHandleActionFailed with the key "handleActionData", while a
 * transport failure passes on the request key.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequest;
import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequestDelegate;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.ActionsHandler.ImageTargetHandler.TargetType;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.DownloadHelper.DownloadTargetHelper;
import com.normera.snapp.ar.jilin.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionsHandler implements ServerRequestDelegate{
	final String TAG = "ActionsHandler";

	private Activity mActivity;
	private Context mContext;

	private ActionsHandlerDelegate delegate;


	/**
	 * Kept as strings for the URL; handleActionData parses targetID to an int, so a non-numeric ID
	 * fails only when the reply is parsed, not when the request is sent.
	 */
	String targetID;
	String actionID;
	/**
	 * Passed unchanged to ServerRequest.performGetCall for every request this handler makes.
	 */
	private int connectionTimeout = 10000;

	public ActionsHandler(
			ActionsHandlerDelegate delegate,
			Activity mActivity,
			String targetID,
			String actionID
	){

		this.delegate = delegate;
		this.mActivity = mActivity;
		// Used only to read the restURL string resource; the Activity itself is what
		// DownloadTargetHelper receives.
		this.mContext = mActivity.getBaseContext();

		this.targetID = targetID;
		this.actionID = actionID;

	}

	public void handleActionRequest(){
		// The IDs are appended without encoding, e.g. targetID "12" and actionID "5" add
		// wt_action_detail/12?aid=5 to restURL.
		String url = mContext.getString(R.string.restURL)+"wt_action_detail/"+this.targetID+"?aid="+this.actionID;
		Log.i(TAG, "url: "+url);
		// The key tags this request so both callbacks can recognise its reply; replies under any
		// other key are ignored.
		ServerRequest request = new ServerRequest(this, "handleOnClickedActionButton");
		request.performGetCall(url, this.connectionTimeout);
	}

	@Override
	public void onServerRequestFailed(String requestKey) {
        if(requestKey == "handleOnClickedActionButton"){
        	this.delegate.onHandleActionFailed(requestKey);
        }
	}

	@Override
	public void onServerRequestSuccess(String result, String requestKey) {

		Log.i(TAG, "onServerRequestSuccess");
        if(requestKey == "handleOnClickedActionButton"){
			this.delegate.onHandleActionSuccess(result, this.targetID, this.actionID, requestKey);
        	// The delegate gets the raw result before parsing, so it is told of success first, and
        	// of a failure too if parsing later fails.
        	handleActionData(result);
        }
	}

    /**
     * Parses a reply shaped like {success, targetTitle, targetImage, actionData: {nid,
     * action_title, action_type, data}}. Three nested try blocks guard the top level, actionData,
     * and the data and dispatch stage; each reports a failure to the delegate, so a missing
     * required key, a non-numeric targetID or nid, or an exception inside handleAction ends in
     * onHandleActionFailed.
     */
    public void handleActionData(String httpResult)
    {
		Log.d(TAG, "[onServerRequestComplete] "+httpResult);
		try {
			JSONObject resultObj = new JSONObject(httpResult);
			// getInt throws if "success" is absent, which is logged and reported to the delegate as
			// a failure.
			int success = resultObj.getInt("success");

			// Any value other than 1, including 0, is treated as a refusal and reported as a
			// failure.
			if(success == 1){

				ImageTargetHandler ith = new ImageTargetHandler();

				// parseInt throws NumberFormatException for a non-numeric targetID, which the
				// outermost catch reports.
				ith.imageTargetID = Integer.parseInt(targetID);
				ith.targetTitle = resultObj.getString("targetTitle");
				ith.targetImagePath = resultObj.getString("targetImage");

				try{
					JSONObject actionObj = resultObj.getJSONObject("actionData");

					ith.actionID = Integer.parseInt(actionObj.getString("nid"));
					ith.actionTitle = actionObj.getString("action_title");

					try{
						JSONObject dataObj = actionObj.getJSONObject("data");
						// An action_type that matches no case leaves targetType at
						// TARGET_UNDEFINED.
						switch(actionObj.getString("action_type")){
							case "Video":
								ith.targetType = TargetType.TARGET_IS_VIDEO;
								ith.targetData = dataObj.getString("url");
								break;
							case "Slideshow":
								ith.targetType = TargetType.TARGET_IS_SLIDESHOW;

								JSONArray urlArr = dataObj.getJSONArray("url");
								JSONArray captionArr = dataObj.getJSONArray("caption");

								String[] urlPlainArr = new String[urlArr.length()];
								String[] captionPlainArr = new String[captionArr.length()];

								// Loops over the URL count: a caption array shorter than the URL
								// array throws on getString and is reported by the inner catch,
								// while extra captions leave trailing null entries in
								// captionPlainArr.
								for(int k = 0; k < urlArr.length(); k++){
									 urlPlainArr[k] = urlArr.getString(k);
									 captionPlainArr[k] = "" + captionArr.getString(k);
								}

								ith.targetData = urlPlainArr;
								ith.targetDataExtra = captionPlainArr;
								break;
							case "Website":
								ith.targetType = TargetType.TARGET_IS_WEBSITE;
								ith.targetData = dataObj.getString("url");
								break;
							case "Map":{
								ith.targetType = TargetType.TARGET_IS_MAP;
								JSONObject targetDataExtra = new JSONObject();
								// Fields are copied in order and a missing one stops the copy
								// without failing the action, e.g. if map_latitude is absent,
								// targetData holds only map_title and map_content.
								try{
									targetDataExtra.put("map_title", dataObj.getString("map_title"));
									targetDataExtra.put("map_content", dataObj.getString("map_content"));
									targetDataExtra.put("map_latitude", dataObj.getString("map_latitude"));
									targetDataExtra.put("map_longitude", dataObj.getString("map_longitude"));
								}catch(Exception e){
									e.printStackTrace();
									Log.e(TAG, "[onServerRequestComplete] Map fail");
									Log.e(TAG, "[onServerRequestComplete] " + e.getMessage());
								}
								ith.targetData = targetDataExtra.toString();
								break;
							}
							case "Photoframe":
								ith.targetType = TargetType.TARGET_IS_PHOTOFRAME;
								ith.targetData = dataObj.getString("frame");
								break;
							case "RecordAudio":
								ith.targetType = TargetType.TARGET_IS_RECORDER;
								// Without a url key, targetData stays null; a missing audio_url
								// becomes an empty string instead.
								if(dataObj.has("url")){
									ith.targetData = dataObj.get("url");
								}
								if(dataObj.has("audio_url")){
									ith.targetDataExtra = dataObj.get("audio_url");
								}else{
									ith.targetDataExtra = "";
								}
								break;
							case "PlayAudio":
								ith.targetType = TargetType.TARGET_IS_AUDIO;
								ith.targetData = dataObj.getString("url");
								break;
							case "Panorama":
								ith.targetType = TargetType.TARGET_IS_PANORAMA_SPHERE;
								// Checked in the order sphere, html, zip, so data with both sphere
								// and zip is treated as a sphere; with none of them the type stays
								// TARGET_IS_PANORAMA_SPHERE and targetData stays null.
								if (dataObj.has("sphere")){
									ith.targetData = dataObj.getString("sphere");
								}else if (dataObj.has("html")){
									ith.targetData = dataObj.getString("html");
									ith.targetType = TargetType.TARGET_IS_PANORAMA_HTML;
								}else if (dataObj.has("zip")){
									ith.targetData = dataObj.getString("zip");
									ith.targetType = TargetType.TARGET_IS_PANORAMA_ZIP;
								}
								break;
							case "OnTextureVideo":
								ith.targetType = TargetType.TARGET_IS_ON_TEXTURE_VIDEO;
								ith.targetData = dataObj.getString("url");
								JSONObject targetDataExtra = new JSONObject();
								// url is read outside this try, so its absence fails the whole
								// action, whereas a missing extra key only truncates
								// targetDataExtra, as with Map.
								try{
									targetDataExtra.put("video_scale", dataObj.getString("video_scale"));
									targetDataExtra.put("translation", dataObj.getJSONObject("translation"));
									targetDataExtra.put("rotation", dataObj.getJSONObject("rotation"));
									targetDataExtra.put("transparent_video", dataObj.getString("transparent_video"));
								}catch(Exception e){
									e.printStackTrace();
									Log.e(TAG, "[onServerRequestComplete] OnTextureVideo fail");
									Log.e(TAG, "[onServerRequestComplete] " + e.getMessage());
								}
								ith.targetDataExtra = targetDataExtra.toString();
								break;
							case "3DObject":
								ith.targetType = TargetType.TARGET_IS_3D_OBJECT;
								ith.targetData = dataObj.getString("3d_object");
								JSONObject targetDataExtra_3dObject = new JSONObject();
								// Same partial-copy rule, but keys are renamed on the way, e.g.
								// 3d_scale is stored as object_scale; handleAction forwards this
								// JSON as ontexture_extra.
								try{
									targetDataExtra_3dObject.put("object_scale", dataObj.getString("3d_scale"));
									targetDataExtra_3dObject.put("object_animation_name", dataObj.getString("3d_animation_name"));
									targetDataExtra_3dObject.put("translation", dataObj.getJSONObject("translation"));
									targetDataExtra_3dObject.put("rotation", dataObj.getJSONObject("rotation"));
								}catch(Exception e){
									e.printStackTrace();
									Log.e(TAG, "[onServerRequestComplete] OnTextureVideo fail");
									Log.e(TAG, "[onServerRequestComplete] " + e.getMessage());
								}
								ith.targetDataExtra = targetDataExtra_3dObject.toString();
								break;
						}

						// Runs inside the inner try, so an exception thrown while building or
						// handing off the download data is also reported as a failure.
						handleAction(ith);
					}catch(Exception e){
						e.printStackTrace();
						Log.e(TAG, "[onServerRequestComplete] "+e.getMessage());
						this.delegate.onHandleActionFailed("handleActionData");
					}


				}catch(Exception e){
					e.printStackTrace();
					Log.e(TAG, "[onServerRequestComplete] "+e.getMessage());
					this.delegate.onHandleActionFailed("handleActionData");
				}
			}else{
				Log.i(TAG, "success = 0");
				this.delegate.onHandleActionFailed("handleActionData");
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG, "[onServerRequestComplete] "+e.getMessage());
			this.delegate.onHandleActionFailed("handleActionData");
		}
    }

    /**
     * Builds the keys every target type shares, then adds the type's own payload keys and passes
     * the map to DownloadTargetHelper.handleData; each call creates its own DownloadTargetHelper.
     */
    private void handleAction(ImageTargetHandler ith){
    	DownloadTargetHelper downloadTargetHelper = new DownloadTargetHelper(mActivity);
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("target_id", String.valueOf(ith.imageTargetID));
        data.put("target_title", ith.targetTitle);
        data.put("action_id", String.valueOf(ith.actionID));
        data.put("action_title", String.valueOf(ith.actionTitle));
        data.put("thumbnailPath", ith.targetImagePath);

        // Stored as the enum value itself, unlike the IDs above, which are converted to strings.
        data.put("targetType", ith.targetType);

    	switch(ith.targetType){
    		case TARGET_IS_VIDEO:
                data.put("videoPath", ith.targetData.toString());
                downloadTargetHelper.handleData(data);
    			break;
    		case TARGET_IS_SLIDESHOW:
    			// These casts depend on handleActionData having stored String arrays for
    			// slideshows in both targetData and targetDataExtra.
    			String[] imagePath = (String[]) ith.targetData;
    			String[] imageCaption = (String[]) ith.targetDataExtra;
                data.put("imagePath", imagePath);
                data.put("imageCaption", imageCaption);
                downloadTargetHelper.handleData(data);
    			break;
            case TARGET_IS_WEBSITE:
            	data.put("website", ith.targetData.toString());
            	downloadTargetHelper.handleData(data);
                break;
            case TARGET_IS_MAP:
            	data.put("map_data", ith.targetData.toString());
            	downloadTargetHelper.handleData(data);
            	break;
            // Sphere panoramas reuse the ontexture_data key; String.valueOf renders a null
            // targetData as the text "null" rather than throwing.
            case TARGET_IS_PANORAMA_SPHERE:
            	data.put("ontexture_data", String.valueOf(ith.targetData));
            	downloadTargetHelper.handleData(data);
                break;
            case TARGET_IS_PANORAMA_HTML:
                data.put("panorama", ith.targetData.toString());
                downloadTargetHelper.handleData(data);
                break;
            case TARGET_IS_PANORAMA_ZIP:
                data.put("panorama_zip", ith.targetData.toString());
                downloadTargetHelper.handleData(data);
                break;
			case TARGET_IS_3D_OBJECT:
                data.put("ontexture_data", String.valueOf(ith.targetData));
                data.put("ontexture_extra", String.valueOf(ith.targetDataExtra));
                downloadTargetHelper.handleData(data);
                break;
            case TARGET_IS_ON_TEXTURE_VIDEO:
            	data.put("ontexture_data", String.valueOf(ith.targetData));
            	data.put("ontexture_extra", String.valueOf(ith.targetDataExtra));
            	downloadTargetHelper.handleData(data);
                break;
    	}
    }
}
