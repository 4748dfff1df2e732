/*
 * Holds the app's default SharedPreferences, looked up once when the wrapper is constructed.
 */
package jp.co.ralberix.sadiacard_2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper {

	private SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
}
