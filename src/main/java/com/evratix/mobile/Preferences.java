/*
 * Builds the settings screen from R.xml.preferences; the tests find prefCompany, prefUsername and
 * a masked prefPassword entry there.
 */
package com.evratix.mobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: its values go to the default shared preferences that COMDATAMain reads. */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
