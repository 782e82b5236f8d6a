/* Stand-in for the JPush push service's client API: its Android SDK is not served by a registry here. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static final String PREFERENCES = "jpush_stand_in";
    private static final String REGISTRATION_ID = "registration_id";

    /** Gives this install a registration id when it has none. */
    public static void init(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains(REGISTRATION_ID)) {
            // This id is made locally at once, whereas the JPush SDK receives it from its server
            // after registering.
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 18);
            preferences.edit().putString(REGISTRATION_ID, id).apply();
        }
    }

    /** This install's registration id, "" before init. */
    public static String getRegistrationID(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    /** The service's usage statistics; the stand-in keeps none. */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
