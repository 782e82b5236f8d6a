package com.normera.snapp.ar.jilin.Activity.SharedPreferencesHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default shared preferences.
 */
public class SharedPreferenceHandler {

	private SharedPreferences preferences;

	public SharedPreferenceHandler(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Null for a key never set.
	 */
	public String getPreferenceString(String key) {
		// A key stored as a boolean throws ClassCastException here.
		return preferences.getString(key, null);
	}

	/**
	 * False for a key never set.
	 */
	public boolean getPreferenceBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public void setPreference(String key, String value) {
		// commit writes synchronously, so the caller waits until the value is stored.
		preferences.edit().putString(key, value).commit();
	}

	public void setPreference(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	/**
	 * Removing a key that is not there changes nothing.
	 */
	public void removeRerence(String key) {
		preferences.edit().remove(key).commit();
	}
}
