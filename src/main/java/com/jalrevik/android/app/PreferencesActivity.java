/*
 * Builds the settings screen from the static XML resource, then appends extra preference screens
 * supplied by the service manager. The manager comes from the application object, cast to
 * CoreManager. Each returned string is parsed by JSONPreferenceParser into a PreferenceScreen and
 * nested under the root screen. A JalrevikServiceException is logged and leaves only the
 * XML-defined preferences.
 */
package com.jalrevik.android.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.service.JalrevikServiceException;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;
import com.jalrevik.android.app.util.JSONPreferenceParser;

import java.util.List;

public final class PreferencesActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // The cast requires the application class to be a CoreManager; anything else throws
        // ClassCastException here.
        CoreManager mgr = (CoreManager) getApplication();
        JalrevikServiceManager jalrevikServiceManager = mgr.getJalrevikServiceManager();
        
        // Load preferences from JalrevikServiceManager
        try {
            List<String> prefs = jalrevikServiceManager.getChannelPreferences();            
            // A null list is logged as 0 entries.
            Log.d("Jalrevik-App", "Got prefs XML - entries = " + (prefs != null ? prefs.size() : 0));
            
            // A null or empty list leaves the screen exactly as the XML resource defined it.
            if(prefs != null && prefs.size() > 0) {
                PreferenceScreen screen = getPreferenceScreen();
                PreferenceManager manager = this.getPreferenceManager();
                
                for(String s : prefs) {
                    Log.d("Jalrevik-App", "Parsing prefs XML = " + s);
                    PreferenceScreen pList = JSONPreferenceParser.parsePreferenceString(this, manager, s);
                    // A null parse result is skipped, and the remaining strings are still added in
                    // list order.
                    if(pList != null) {
                        screen.addPreference(pList);
                    }
                }
            }
            
        } catch (JalrevikServiceException e) {
            // Only the service exception is caught; any other exception from the parser or the
            // service propagates out of onCreate.
            Log.e("Jalrevik-App", "Unable to get preferences from JalrevikServiceManager: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
