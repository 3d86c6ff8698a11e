/*
 * Wraps a per-user SharedPreferences file named after the package and a user id, and reads values
 * whose defaults come from resources named after the key.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PreferenceHelper {
	private SharedPreferences mPrefs;

	public static String getPreferenceName() {
		// Utils.getUser() must return a non-null user here; the int constructor builds the same
		// name, so both reach one file for the same id.
		return App.getAppContext().getPackageName() + "_preferences_" + Utils.getUser().id;
	}

	public PreferenceHelper() {
		mPrefs = App.getAppContext().getSharedPreferences(getPreferenceName(), Context.MODE_PRIVATE);
	}

	public PreferenceHelper(int userId) {
		mPrefs = App.getAppContext().getSharedPreferences(App.getAppContext().getPackageName() + "_preferences_" + userId, Context.MODE_PRIVATE);
	}

	public SharedPreferences getSharedPreferences() {
		return mPrefs;
	}

	public boolean getBoolean(String key) {
		// Looks up a resource named key plus _default of the matching type; getIdentifier returns
		// 0 when none exists, so getBoolean("sound") falls back to R.bool.sound_default or else to
		// false. getString and getStringSet do the same, falling back to an empty string or an
		// empty set.
		int resId = App.getAppContext().getResources().getIdentifier(key + "_default", "bool", App.getAppContext().getPackageName());
		return mPrefs.getBoolean(key, resId == 0 ? false : App.getAppContext().getResources().getBoolean(resId));
	}

	public String getString(String key) {
		int resId = App.getAppContext().getResources().getIdentifier(key + "_default", "string", App.getAppContext().getPackageName());
		return mPrefs.getString(key, resId == 0 ? "" : App.getAppContext().getResources().getString(resId));
	}

	public Set<String> getStringSet(String key) {
		int resId = App.getAppContext().getResources().getIdentifier(key + "_default", "array", App.getAppContext().getPackageName());
		return mPrefs.getStringSet(key, resId == 0 ? new HashSet<String>() : new HashSet<String>(Arrays.asList(App.getAppContext().getResources().getStringArray(resId))));
	}
}
