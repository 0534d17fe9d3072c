/*
 * Text-to-speech settings screen for the interval setting. Its summary is filled from the stored
 * value when the screen opens and refreshed each time the value changes.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.ixdetix.heartmonitorfree.activities.R;

public class TtsSettingsActivity extends PreferenceBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name is set before inflation so the entries use the same "Preferencias" file as
		// the base-class helpers.
		PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName("Preferencias");
        pm.setSharedPreferencesMode(MODE_PRIVATE);
        
        addPreferencesFromResource(R.xml.prefs_tts);

        updateIntervalPreference(null);
        
        findPreference(getString(R.string.key_settings_tts_interval)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// newValue is the value about to be saved, so the summary shows it before
						// it is stored.
						updateIntervalPreference(newValue.toString());
						return true;
					}
				});
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
	}

	/**
	 * A null or empty argument falls back to the stored interval or its default; if that is still
	 * empty the generic summary is shown, otherwise the value is put into the summary format.
	 */
	private void updateIntervalPreference(String sValue) {
		Preference preference = findPreference(getString(R.string.key_settings_tts_interval));
		if (preference != null) {
			String sPreferenceName = getString(R.string.key_settings_tts_interval);
			String sCurrentValue = getString(sPreferenceName, getString(R.string.default_settings_tts_interval));

			if ((sValue == null) || sValue.equals("")) sValue = sCurrentValue;
			if (sValue.equals("")) {
				updatePreferenceSummary(preference, getString(R.string.settings_tts_interval_summary));
			}
			else {
				updatePreferenceSummary(preference, getString(R.string.settings_tts_interval_summary_value, sValue));
			}
		}
	}
}
