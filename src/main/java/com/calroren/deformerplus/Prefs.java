/*
 * Each reader opens the default shared preferences on every call, so a changed setting is seen at
 * the next call; the settings screen and the readers share the keys oldStyleUndo, showToolTips and
 * darkBckg.
 */
package com.calroren.deformerplus;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen; the static readers give each setting, its default when never set.
 */
public class Prefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built from the prefs XML resource; a key there that differs from the one a
		// reader asks for leaves that reader on its default.
		addPreferencesFromResource(R.xml.prefs);
	}

	public static boolean oldStyleUndo(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("oldStyleUndo", false);
	}

	public static boolean showToolTips(Context context) {
		// Tooltips default to on, unlike the other two settings.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showToolTips", true);
	}

	public static boolean darkBckg(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("darkBckg", false);
	}
}
