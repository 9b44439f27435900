/*
 * Shows the settings screen, whose entries are added from the preferences XML resource when the
 * activity is created.
 */
package ru.tallevik.telephonytest;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Экран настроек из res/xml/preferences.xml.
 **/
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
