/*
 * Hosts the Cordova web app loaded from the bundled index.html and wires in push messaging, the
 * EvvivoAppControl SDK, fullscreen display and a license check. onCreate loads the page, registers
 * the JPush registration ID with the REST server and, when a license key is stored, asks the
 * server to validate it. Replies come back through the ServerRequestDelegate callbacks, told apart
 * by the caller identifier given to each ServerRequest. Notification intents accepted in
 * onNewIntent are forwarded to ReceiverActivity on the next onResume. Pages that start loading
 * from http or https URLs are handed to an external browser.
 */
package com.normera.snapp.ar.jilin.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.syrelin.cordovalibrary.AndroidBug5497Workaround;
import com.syrelin.cordovalibrary.CordovaBaseViewActivity;
import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequest;
import com.normera.snapp.ar.jilin.Activity.ConnectionHandler.ServerRequestDelegate;
import com.normera.snapp.ar.jilin.Activity.JPushHandler.ReceiverActivity;
import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.EvvivoAppControl;
import com.normera.snapp.ar.jilin.Modules.CommonFunction;
import com.normera.snapp.ar.jilin.R;

import java.util.HashMap;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaBaseViewActivity implements ServerRequestDelegate {

	private final String TAG = "MainActivity";
	
	private int connectionTimeout = 10000; // 10s
	public static final String MLD_UPDATE_BADGES_COUNT = "mld_privatemessage_unread_count/";
	/**
	 * Holds the most recently created instance, assigned at the start of onCreate.
	 */
	public static CordovaActivity activity;
	/**
	 * Filled in registerID and also saved in shared preferences under PROPERTY_REG_ID.
	 */
	private String jpushRegId;
	public static final String PROPERTY_REG_ID = "registration_id";
	
	@Override
    public Object onMessage(String id, Object data) {
		Log.i(TAG,"onMessageID: " + id);
		Log.i(TAG, "onMessageData: " + data);
		
		if (id.equals("onPageStarted")){
			if(data.toString().startsWith("http://") || data.toString().startsWith("https://")){
				 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.toString()));
				 startActivity(Intent.createChooser(i, "Choose browser"));
				 appView.stopLoading();
			}
		}
		return super.onMessage(id,data);
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The static reference and the keep-screen-on flag are set before super.onCreate builds
		// the Cordova view.
		activity = this;
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		super.loadUrl("file:///android_asset/www/index.html");
		

		// SDK setup, the layout workaround, push registration and the license check all run after
		// the page load has started.
		EvvivoAppControl appControl = EvvivoAppControl.getInstance();
		appControl.initSDK(this, getApplicationContext());
		AndroidBug5497Workaround.assistActivity(this);
		registerID();
		checkLicense();
				
	
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		Log.i(TAG,"onResume");
		// Notification extras are copied to ReceiverActivity and then removed from this intent, so
		// a later resume with the same intent does not open it again.
		boolean fromNotification = getIntent().getBooleanExtra("notification", false);
		if(fromNotification){
			Log.i("notification_msg: ",getIntent().getStringExtra("notification_msg"));
			Log.i("notification_extra: ",getIntent().getStringExtra("notification_extra"));
			Intent i = new Intent(this,ReceiverActivity.class);
			i.putExtra("notification_msg", getIntent().getStringExtra("notification_msg"));
			i.putExtra("notification_extra", getIntent().getStringExtra("notification_extra"));
			i.putExtra("notification", true);
			getIntent().removeExtra("notification_msg");
			getIntent().removeExtra("notification_extra");
			getIntent().removeExtra("notification");
			startActivity(i);
		}
		
		View decorView = getWindow().getDecorView();
		// Below API 19 immersive mode does not exist, so the window is made fullscreen instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// Sticky immersive mode hides both system bars and lets a swipe show them only
			// temporarily.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
		
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		Log.i(TAG,"onPause"); 
		super.onPause();
		// JPush is paused after the superclass, the reverse of onResume, where it resumes first.
		JPushInterface.onPause(this);
	}

	@Override
    public void onDestroy() {

        super.onDestroy();
    }
	
	@Override 
    protected void onNewIntent(Intent intent) {
			Log.i(TAG,"onNewIntent");
		// Only notification intents replace the current intent
		if (intent.getBooleanExtra("notification", false)) {
			super.onNewIntent(intent);
			// Storing the intent is what lets onResume read the notification extras through
			// getIntent.
			setIntent(intent);
		}

	}
	
	private void registerID()
	{
		// init runs before getRegistrationID. The ID is stored locally, then posted as token with
		// type jpush to restURL plus member_notifications.
		JPushInterface.init(getApplicationContext());
		String postURL = getString(R.string.restURL)+"member_notifications";
		String regId = JPushInterface.getRegistrationID(this);
		Log.i(TAG,regId);
		jpushRegId = regId;
		new SharedPreferenceHandler(this).setPreference(PROPERTY_REG_ID, jpushRegId);
		HashMap<String,Object> param = new HashMap<String,Object>();
		param.put("token", regId);
		param.put("type", "jpush");
		// Its reply reaches onServerRequestSuccess with caller ID registerID and is only logged
		// there.
		ServerRequest sr = new ServerRequest(this,"registerID");
		sr.performPostCall(postURL,connectionTimeout,param);
				
	}

	@Override
	public void onServerRequestFailed(String callerIdentifier) {
		Log.i(TAG,"onServerRequestFailed: " +callerIdentifier);
	}

	@Override
	public void onServerRequestSuccess(String response, String callerIdentifier) {
		Log.i(TAG,"onServerRequestSuccess: " +callerIdentifier);

		// Only the license check's reply is acted on; every other success is just logged.
		if(callerIdentifier == "checkLicense")
		{
			checkLicenseResult(response);
		}

	}
	private void checkLicense()
	{
		Log.i(TAG,"checkLicense");
		SharedPreferenceHandler pf = new SharedPreferenceHandler(this);
		// The server is asked only when a key is stored and a network is available; otherwise the
		// stored key is left as it is.
		String license_key = pf.getPreferenceString("ApplicationIsActivatedKey");
		
		if(CommonFunction.isNetworkConnected(this) && license_key != null)
		{
			String checkLicenseURL = getString(R.string.restURL)+"custom_activation_check_license/"+license_key;
			ServerRequest sr = new ServerRequest(this,"checkLicense");
			sr.performGetCall(checkLicenseURL, connectionTimeout);
			
		}
		
	}
	private void checkLicenseResult(String response)
	{
		Log.i(TAG,"checkLicenseResult: "  + response);
		// A null response leaves the stored key untouched.
		if(response != null)
		{
			SharedPreferenceHandler pf = new SharedPreferenceHandler(this);
			JSONObject licenseResult;
			try {
				licenseResult = new JSONObject(response);
				// Only response_code 1 keeps the key. For example, a body with response_code 0
				// removes it, and a missing code or malformed body throws JSONException, which
				// also removes it.
				int licenseValidResult = licenseResult.getInt("response_code") == 1 ? 1 : 0;
				if(licenseValidResult == 0)
				{
					pf.removeRerence("ApplicationIsActivatedKey");
				}
			} catch (JSONException e) {
				Log.i(TAG,e.getMessage());
				pf.removeRerence("ApplicationIsActivatedKey");
			}
			
			
			
		}
	}

	
}
