package com.normera.snapp.ar.jilin.Activity.EvvivoCamera;

/**
 * Process-wide mutable settings shared by static fields; EvvivoAppControl.getScreenDimension
 * overwrites the display and device values, so the defaults here hold only until it runs.
 */
public class Vars {

	public static boolean postToServer = false;
	
	public static String baseUrl = "";
	public static String uriBase = "public://";
	public static String publicUrlBase = "";
	
	// Display
	public static int screenWidth = 0;
	/**
	 * Set first from getMetrics, then replaced by the real size from getActualScreenDimension;
	 * left at 0 if that lookup fails.
	 */
	public static int screenHeight = 0;
	public static int screenDPI = 0;
	public static float screenDensity = 0;
	public static float screenScaledDensity = 0;
	
	// Device
	public static String deviceName = "";
	public static String deviceMan = "";
	public static String deviceOS = "Android";
	public static String deviceOSVersion = "";
	public static int deviceSDK = 11;
	
	// User
	public static String restUserToken = "";
	
	/**
	 * True for large or xlarge screen layouts, as set in getScreenDimension.
	 */
	public static boolean isTablet = false;

	public static int gridPadding = 20;
	public static int gridInsidePadding = 10;
	public static int historyActionBtn = 50;
	public static int historyCtlBtn = 50;
	public static int historyActionList = 80;
	
}
