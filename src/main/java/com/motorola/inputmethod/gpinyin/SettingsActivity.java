package com.motorola.inputmethod.gpinyin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: key sound, key vibration and prediction, kept in the default shared
 * preferences, where the switcher and Settings read them.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
