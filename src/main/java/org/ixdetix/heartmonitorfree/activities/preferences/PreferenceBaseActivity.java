/*
 * Base for the settings screens, giving read and write helpers over the private "Preferencias"
 * preferences file and helpers that set entry summaries. The helpers open the file by name, so
 * each subclass must point its PreferenceManager at the same name for the screen's entries and
 * these helpers to see the same values.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferenceBaseActivity extends PreferenceActivity {
	
	protected String getString(String sPreferenceName, String sDefaultValue) {
		return getSharedPreferences("Preferencias", MODE_PRIVATE).getString(sPreferenceName, sDefaultValue);
	}
	protected boolean getBoolean(String sPreferenceName, boolean bDefaultValue) {
		return getSharedPreferences("Preferencias", MODE_PRIVATE).getBoolean(sPreferenceName, bDefaultValue);
	}

	
	/**
	 * commit writes synchronously, so a getString right after returns the new value.
	 */
	protected void setString(String sPreferenceName, String sValue) {
		SharedPreferences sp = getSharedPreferences("Preferencias", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(sPreferenceName, sValue);
		editor.commit();
	}
	
	
	/**
	 * Installs the entries and values, selects sValue, and wraps the caller's listener so the
	 * summary is updated before it runs; both are also run once straight away for the initial
	 * value. The wrapper accepts every change whatever the caller's listener returns.
	 */
	protected void configureListPreference(
			final ListPreference preference, 
			final String[] summaryText, 
			final String[] entries, 
			final String[] entryValues, 
			String sValue,
			final Preference.OnPreferenceChangeListener listener) {
		
		preference.setEntryValues(entryValues);
		preference.setEntries(entries);
		
		preference.setValue(sValue);
		preference.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					updatePreferenceSummary(preference, summaryText, entryValues, (String)value);
					if (listener != null) listener.onPreferenceChange(preference, value);
					return true;
				}
			});
		
		updatePreferenceSummary(preference, summaryText, entryValues, sValue);
		if (listener != null) listener.onPreferenceChange(preference, sValue);
	}
	
	/**
	 * summaryText and entryValues are parallel arrays; a value not found in entryValues gives the
	 * summary "UNKNOW".
	 */
	protected void updatePreferenceSummary(Preference preference, String[] summaryText, String[] entryValues, String sValue) {
		int index = getIndex(entryValues, sValue);
		if (index != -1) preference.setSummary(summaryText[index]);
		else preference.setSummary("UNKNOW");
	}
	protected void updatePreferenceSummary(Preference preference, String sValue) {
		preference.setSummary(sValue);
	}
	/**
	 * Linear search returning the first matching index, or -1; sValue must not be null.
	 */
	protected int getIndex(String[] list, String sValue) {
		for (int i=0; i<list.length; i++) {
			if (sValue.equals(list[i])) return i;
		}
		return -1;
	}
}
