/*
 * Static helpers over shared preferences and connectivity. The activation check only tests whether
 * a stored key string is non-empty. A per-day scan counter is stored as a JSON object keyed by the
 * local date in yyyy-MM-dd form; addScanningCount increments it, and checkDemoScannedCount
 * compares it with a limit of 100, both through the same ApplicationCameraUsageKey preference.
 */
package com.normera.snapp.ar.jilin.Modules;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler.SharedPreferenceHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunction
{
    private static final String TAG = "CommonFunction";
    private static final int DEMO_COUNT = 100;

    public static boolean isApplicationActivated(Context context)
    {
        SharedPreferenceHandler preferences = new SharedPreferenceHandler(context);
        String keystr = preferences.getPreferenceString("ApplicationIsActivatedKey");

        if ((keystr != null) && (keystr.length() > 0))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true while today's count is below 100. A missing preference, a missing day or
     * unparsable JSON leaves count at 0 and returns true. Example: 99 gives true and 100 gives
     * false.
     */
    public static boolean checkDemoScannedCount(Context context) {
        SharedPreferenceHandler preferences = new SharedPreferenceHandler(context);
        int count = 0;

        try {
            String jsonstr = preferences.getPreferenceString("ApplicationCameraUsageKey");

            JSONObject scanCount = new JSONObject();
            if (jsonstr != null)
            {
                scanCount = new JSONObject(jsonstr);
            }
            count = scanCount.getInt(currentDay());
        }
        catch (JSONException jsonEx) {
            //do nothing
        }

        if (DEMO_COUNT > count) return true;
        return false;
    }

    public static void addScanningCount(Context context) {
        Log.i("CommonFunction", "addScanningCount");
        SharedPreferenceHandler preferences = new SharedPreferenceHandler(context);
        int count;
        try {
            String jsonstr = preferences.getPreferenceString("ApplicationCameraUsageKey");
            JSONObject scanCount = new JSONObject();
            if ((jsonstr != null) && (jsonstr.length() > 0))
                scanCount = new JSONObject(jsonstr);
            try
            {
                // A day with no entry starts from 0, so the first scan of a day stores 1.
                count = scanCount.getInt(currentDay());
            }
            catch (JSONException jsonEx)
            {
                count = 0;
            }
            count += 1;
            Log.i("CommonFunction", currentDay() + " : " + count);
            scanCount.put(currentDay(), count);
            preferences.setPreference("ApplicationCameraUsageKey",
                    scanCount.toString());
        }
        catch (JSONException jsonEx)
        {
            // If the stored text cannot be parsed, the whole counter preference is removed, so
            // every earlier day is dropped and this scan is not recorded.
            Log.i("CommonFunction", "error: " + jsonEx.getMessage());
            preferences.removeRerence("ApplicationCameraUsageKey");
        }
    }

    private static String currentDay()
    {
        // The key follows the device's local time zone, and entries for earlier days stay in the
        // JSON object.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        String currentDay = dateFormat.format(date);

        return currentDay;
    }

    public static boolean isNetworkConnected(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only tests that an active network exists, not that it is currently connected.
        return cm.getActiveNetworkInfo() != null;
    }
}
