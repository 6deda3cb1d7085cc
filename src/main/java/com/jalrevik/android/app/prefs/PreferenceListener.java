/*
 * Registered as a SharedPreferences change listener, it looks up the service manager from the
 * CoreManager on each change and does nothing while that manager is null. It reads the new value
 * back from the full preference map, and it logs a failed setter call rather than throwing.
 */
package com.jalrevik.android.app.prefs;

import android.content.SharedPreferences;
import android.util.Log;

import com.jalrevik.android.app.core.CoreManager;
import com.jalrevik.android.app.core.service.JalrevikServiceException;
import com.jalrevik.android.app.core.service.JalrevikServiceManager;

import java.util.Map;

/**
 * Forwards each changed shared preference to the Jalrevik service, picking the setter by the value's
 * runtime type.
 */
public class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    CoreManager cm;

    public PreferenceListener(CoreManager cm)
    {
        this.cm = cm;
    }

    @Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Fetched on every change rather than stored, so a manager that becomes available later is
        // picked up.
        JalrevikServiceManager jalrevik = cm.getJalrevikServiceManager();

        if (jalrevik != null) {
            
        	// Forward the changed value to the service according to its type
        	Map<String, ?> mapPreferences = sp.getAll();
        	// A removed key yields null here. Null, or a type outside the five checked (such as a
        	// string set), matches no branch, so nothing is sent.
        	Object prefValue = mapPreferences.  get(key);
        	
            try {
                if (prefValue instanceof Boolean) {
                    jalrevik.setBooleanPreference(key, (Boolean) prefValue);
                } else if (prefValue instanceof Integer) {
                    jalrevik.setIntPreference(key, (Integer) prefValue);
                } else if (prefValue instanceof Long) {
                    jalrevik.setLongPreference(key, (Long) prefValue);
                } else if (prefValue instanceof String) {
                    jalrevik.setStringPreference(key, (String) prefValue);
                } else if (prefValue instanceof Float) {
                    jalrevik.setFloatPreference(key, (Float) prefValue);
                }
            } catch (JalrevikServiceException sx) {
                Log.e("Jalrevik-App", "Unable to set preference: " + key, sx);
            }
        }

    }
}
