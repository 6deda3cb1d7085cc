/*
 * Builds a PreferenceScreen from a JSON description. The root object must hold a "preferences"
 * array and a "title", and may hold a "description". Each entry's "type" is turned into a
 * Preference class name and created by reflection, then its key, title, optional summary, optional
 * default and, for list types, its choices are set. An entry that fails to build is logged and
 * skipped. A JSON error while reading the root or an entry's object or type stops the whole loop,
 * and the screen is returned with whatever was added so far.
 */
package com.jalrevik.android.app.util;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.EditText;

import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONPreferenceParser {
	/**
	 * Only EditText is referenced here, supplying the type name that Password entries are
	 * rewritten to.
	 */
	enum PrefType {EditText, CheckBox, List};
	static final String PREFERENCES = "preferences";
	static final String TITLE = "title";
	static final String DESCRIPTION = "description";
	static final String KEY = "key";
	static final String VALUES = "values";
	static final String DEFAULT_VALUE = "defaultValue";
	static final String TYPE = "type";
	/**
	 * The class name is prefix + type + suffix, so type strings must match the class name part
	 * exactly, with matching case.
	 */
	static final String PREF_PREFIX = "android.preference.";
	static final String PREF_SUFFIX = "Preference";
	static final String PREF_PASSWORD = "Password";
	static final String ALTERNATE_PREF_PREFIX="com.jalrevik.preference.";
	
	/** Parses the config string and returns a PreferenceScreen
	 * 
	 * @param context
	 * @param pm
	 * @param jsonString
	 * @return PreferenceScreen object or null if the string is null
	 */
	public static PreferenceScreen parsePreferenceString (final Context context, final PreferenceManager pm, final String jsonString) {
		PreferenceScreen pScreen = null;
		// A null string gives null. Any non-null string gives a screen, even when the JSON is
		// invalid, in which case the screen is empty.
		if (jsonString != null) {
			pScreen = pm.createPreferenceScreen(context);
			try {
				JSONObject root = new JSONObject(jsonString);
				JSONArray prefs;
				
				prefs = root.getJSONArray (PREFERENCES);
				// "title" is required at the root; if it is missing, the JSONException is caught
				// below and the returned screen has no entries.
				pScreen.setTitle(root.getString(TITLE));
				String summary = null;
				if (root.has(DESCRIPTION)) {
					summary = root.getString(DESCRIPTION);
				}
				if (summary != null) {
					pScreen.setSummary(summary);
				}
				
				for (int i = 0; i < prefs.length(); i++) {
					Preference pref = null;
					String prefType = null;
					JSONObject prefObj = prefs.getJSONObject(i);
					// Read outside the per-entry try, so a missing "type" aborts the remaining
					// entries through the outer catch instead of skipping only this one.
					prefType = prefObj.getString(TYPE);
					try {
						Log.d("Jalrevik-App", "Creating preference of type: " + prefType);
						// Exact match: only "Password" triggers masking; "password" would be
						// looked up as its own class and fail.
						final boolean isPassword = prefType.equals(PREF_PASSWORD);
						
						// passwords are EditText preferences with a password transformation
						if (isPassword) {
							prefType = PrefType.EditText.name();
						}
						Class<?> cPref = null;
						try {
							// A type such as "CheckBox" resolves to
							// android.preference.CheckBoxPreference. Unknown types are then tried
							// under com.jalrevik.preference; if both fail, the entry is logged and
							// skipped.
							cPref = Class.forName(PREF_PREFIX+prefType+PREF_SUFFIX);
						} catch (final ClassNotFoundException cnfe) {
							cPref = Class.forName(ALTERNATE_PREF_PREFIX+prefType+PREF_SUFFIX);
						}
						// The class must have a public constructor taking only a Context;
						// otherwise the reflective call throws and the entry is skipped.
						Constructor<?> constructor = cPref.getConstructor(Context.class);
						if (constructor != null) {
							pref = (Preference) constructor.newInstance(context);
							// The mask is set on the EditText that the preference's edit dialog
							// uses, so typed text is hidden while the stored value is unchanged.
							if (isPassword && pref instanceof EditTextPreference) {
								EditTextPreference etp = (EditTextPreference) pref;
								EditText et = etp.getEditText();
								et.setTransformationMethod(new PasswordTransformationMethod());
							}
							// "key" and "title" are required for each entry; a missing one throws
							// inside the per-entry try, so only this entry is dropped.
							pref.setKey(prefObj.getString(KEY));
							pref.setTitle(prefObj.getString(TITLE));
							String summ = null;
							if (prefObj.has(DESCRIPTION)) {
								summ = prefObj.getString(DESCRIPTION);
							}
							if (summ != null) {
								pref.setSummary(summ);
							}
							// set the default value
							Object value = null;
							if (prefObj.has(DEFAULT_VALUE)) {
								// get returns the raw JSON value, so a boolean, number or string
								// default is passed on with its JSON type.
								value = prefObj.get(DEFAULT_VALUE);
							}
							if (value != null) {
								pref.setDefaultValue(value);
							}
							// "values" is required for list types; each string serves both as the
							// shown label and as the stored value, so ["low","high"] sets entries
							// and entry values to the same two strings.
							if (pref instanceof ListPreference) {
								ListPreference lp = (ListPreference) pref;
								JSONArray entries = prefObj.getJSONArray(VALUES);
								String entriesArray[] = new String[entries.length()];
								String valueArray[] = new String[entries.length()];
								String tempKey=null;
								for (int j = 0; j < entries.length(); j++) {
									tempKey = entries.getString(j);
									entriesArray[j] = tempKey;
									valueArray[j] = tempKey;
								}
								lp.setEntries(entriesArray);
								lp.setEntryValues(valueArray);
							}
						}
					} catch (final Exception exc) {
						Log.e("Jalrevik-App", "Preference of type: "+prefType+" cannot be created - "+exc.getMessage(), exc);
						// Cleared so that a preference which failed partway through setup is never
						// added to the screen.
						pref = null;
					}
					if (pref != null) {
						pScreen.addPreference(pref);
					}
				}	
			} catch (JSONException jsone) {
				Log.e("Jalrevik-App", "Unable to create Preference objects from JSON string: "+jsone.getMessage(), jsone);
			}

		}
		return pScreen;
	}
}
