package com.ralnovan.fiavisappcommander;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen. It writes the default shared preferences that MainActivity reads when it
 * resumes.
 */
public class SettingsActivity extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
