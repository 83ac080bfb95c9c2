package com.calroren.jpegoptimizer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; it writes the default SharedPreferences that Prefs reads.
 */
public class SettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
