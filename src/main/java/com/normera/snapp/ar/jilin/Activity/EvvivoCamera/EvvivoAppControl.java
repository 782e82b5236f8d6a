/*
 * Process-wide application controller reached through getInstance: it records screen and device
 * metrics into the static Vars fields, launches the camera and history screens, checks
 * connectivity and switches the UI language. initSDK must run with a live Activity before code
 * reads screen sizes from Vars, since until then those fields keep their defaults. State is split
 * between this object's public fields, such as currentAppLang and sdkType, and the Vars statics
 * that every caller shares.
 */
package com.normera.snapp.ar.jilin.Activity.EvvivoCamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.CameraHandler.EvvivoCameraThread;
import com.normera.snapp.ar.jilin.Activity.EvvivoCamera.HistoryHandler.HistoryActivity;

import java.lang.reflect.Method;
import java.util.Locale;

public class EvvivoAppControl{

	public enum cameraType{
		DYNAMIC_TARGET,
		NEWS_TARGET,
		CBEEBIES_TARGET
	}

	/**
	 * Created lazily on the first getInstance call and then kept for the life of the process.
	 */
	private static EvvivoAppControl _instance;

	public String appName = "";

	public boolean isRequestResultGot = false;
	public String requestResult = "";

	public int historyViewVideoButton = -1;
	public int historyViewSlideshowButton = -1;
	public int historyViewWebsiteButton = -1;
	public int historyViewPanoramaButton = -1;
	public int historyViewAudioButton = -1;
	public int historyViewRecorderButton = -1;
	public int historyViewMapButton = -1;
	public int historyViewPhotoframeButton = -1;


	/**
	 * Replaced whenever switchLanguage runs; starts as simplified Chinese.
	 */
	public Locale currentAppLang = Locale.SIMPLIFIED_CHINESE;

	public cameraType sdkType = cameraType.DYNAMIC_TARGET;
	public boolean isTrackData = true;

	public static EvvivoAppControl getInstance() {
        // SingleTon pattern
        if(_instance == null){
        	_instance = new EvvivoAppControl();
        }
        return _instance;
    }

	public void initSDK(Activity c, Context context){
		initSDK(c, context, true);
	}

	/**
	 * Fills Vars with screen and device values through getScreenDimension.
	 */
	public void initSDK(Activity c, Context context, boolean isTrackData){
		this.isTrackData = true;
		getScreenDimension(c, context);
	}

	public void overrideBaseUrl(String url){
		// Overrides the base url
		Vars.baseUrl = url;
	}

	public void overridePublicUrl(String url){
		// Overrides the media url
		Vars.publicUrlBase = url;
	}

	/**
	 * Hands the context and Activity to a new EvvivoCameraThread and runs it; openGPSThread does
	 * the same with poiID added.
	 */
	public void openCameraThread(Context baseContext, Activity myActivity){
		EvvivoCameraThread t = new EvvivoCameraThread(baseContext, myActivity);
		t.run();
	}

	public void openGPSThread(Context baseContext, Activity myActivity, String poiID){
		EvvivoCameraThread t = new EvvivoCameraThread(baseContext, myActivity, poiID);
		t.run();
	}

	public void openHistoryThread(Context baseContext, Activity myActivity){
		myActivity.startActivity(new Intent(baseContext, HistoryActivity.class));
	}

	/**
	 * Writes the window size first, then getActualScreenDimension overwrites width and height with
	 * the full display size; if the older reflective lookup finds no method, the window size
	 * remains.
	 */
	private void getScreenDimension(Activity c, Context context){
		DisplayMetrics dm = new DisplayMetrics();
		c.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Vars.screenWidth = dm.widthPixels;
		Vars.screenHeight = dm.heightPixels;
		getActualScreenDimension(c, context);
		Vars.screenDPI = dm.densityDpi;
		Vars.screenDensity = dm.density;
		Vars.screenScaledDensity = dm.scaledDensity;
		Vars.deviceName = Build.MODEL;
		Vars.deviceMan = Build.MANUFACTURER;
		Vars.deviceOSVersion = "Android " + Build.VERSION.RELEASE;
		Vars.deviceSDK = Build.VERSION.SDK_INT;

		// Size classes are ordered, so >= large also covers xlarge and undefined sizes above it;
		// large is also tested separately.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Any size class of large or above marks the device as a tablet; small and normal sizes do
        // not.
        if (xlarge || large) {
        	Vars.isTablet = true;
        }else{
        	Vars.isTablet = false;
        }

	}

	private void getActualScreenDimension(Activity c, Context context){

		int width = 0;
		int height = 0;
	    DisplayMetrics metrics = new DisplayMetrics();
	    Display display = c.getWindowManager().getDefaultDisplay();

	    try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
	            //new pleasant way to get real metrics
	            display.getRealMetrics(metrics);
	            width = metrics.widthPixels;
	            height = metrics.heightPixels;

	        } else {
	            //reflection for older versions
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            Method mGetRawW = Display.class.getMethod("getRawWidth");
	            // If either reflective invoke throws, width and height stay 0, and 0 is still
	            // written to Vars below.
	            try {
	                width = (Integer) mGetRawW.invoke(display);
	                height = (Integer) mGetRawH.invoke(display);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }


	    	// Gets the real screen size
			Vars.screenWidth = width;
			Vars.screenHeight = height;

	    } catch (NoSuchMethodException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Rounds to the nearest pixel, e.g. 10 dp at density 2.625 gives 26.25, which rounds to 26.
	 */
	public int dpTopx(int dp, float density){
		return Math.round(dp * density);
	}

	/**
	 * Returns false when there is no active network; a network that is still connecting counts as
	 * online.
	 */
	public boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	/**
	 * en maps to English, zh to traditional Chinese and gb to simplified Chinese; any other code
	 * falls back to simplified Chinese, and a null code throws from equals.
	 */
	public void switchLanguage(Context c, String langCode){
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        if(langCode.equals("en")){
        	locale = Locale.ENGLISH;
        }else if(langCode.equals("zh")){
        	locale = Locale.TRADITIONAL_CHINESE;
        }else if(langCode.equals("gb")){
        	locale = Locale.SIMPLIFIED_CHINESE;
        }

        switchLanguage(c,locale);
	}

	/**
	 * The fresh Configuration carries only the locale, and the change goes to both the JVM default
	 * locale and the given context's resources.
	 */
	public void switchLanguage(Context c, Locale locale){
        currentAppLang = locale;
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
	}

	/**
	 * Reads the locale from the context's resources configuration, not from currentAppLang.
	 */
	public Locale getLanguage(Context c){
		Configuration config = c.getResources().getConfiguration();
		return config.locale;
	}

}
