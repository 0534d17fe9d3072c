/*
 * Top-level settings menu. Category entries each start their own activity through
 * configPreference, the version entry shows the app version in its summary, the contact entry
 * composes an email, and the privacy entry opens the consent manager's privacy settings. None of
 * the entries keep values of their own here; they only react to clicks.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import es.evlevio.afmconsentlibrary.ConsentManager;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.activities.SensorSelectionActivity;
import org.ixdetix.heartmonitorfree.activities.TrainingZonesActivity;

public class SettingsActivity extends PreferenceBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.prefs);
        PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName("Preferencias");
        pm.setSharedPreferencesMode(MODE_PRIVATE);
        
        // Each key must exist in the prefs XML, because configPreference calls a method on the
        // found preference without a null check.
        configPreference(getString(R.string.key_settings_sensor), SensorSelectionActivity.class);
        configPreference(getString(R.string.key_settings_user), PersonalDataSettingsActivity.class);
        configPreference(getString(R.string.key_settings_display), DisplaySettingsActivity.class);
        configPreference(getString(R.string.key_settings_other_training_zones), TrainingZonesActivity.class);
        configPreference(getString(R.string.key_settings_tts), TtsSettingsActivity.class);

        updateVersionPreference();

        findPreference(getString(R.string.key_settings_about_contact)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							// ACTION_SEND with the message/rfc822 type asks for an email app; if
							// no app can take it, startActivity throws, and the catch shows a
							// short toast instead.
							Intent intent = new Intent(android.content.Intent.ACTION_SEND);							
							intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": Needs Improvement!");
							intent.setType("message/rfc822");
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(SettingsActivity.this, R.string.settings_about_contact_no_mail, Toast.LENGTH_SHORT).show();
						}
						return false;
					}
				});

        findPreference(getString(R.string.key_settings_privacy_consent)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The privacy choices are handled entirely by the consent manager's own
						// screen.
						ConsentManager.getInstance().showPrivacySettings(SettingsActivity.this);
						return false;
					}
				});
	}
	
	/**
	 * Ties a preference click to starting classToStart from this activity; returning true marks
	 * the click as handled.
	 */
	private void configPreference(String key, final Class<?> classToStart) {
		Preference pref = findPreference(key);
		pref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference pref) {
						Intent intent = new Intent(SettingsActivity.this, classToStart);
						SettingsActivity.this.startActivity(intent);
						return true;
					}
		});
    }
	/**
	 * The summary shows the app_version string resource; the click listener returns false, so
	 * clicking has no effect of its own.
	 */
	private void updateVersionPreference() {
		Preference prefVersion = findPreference(getString(R.string.key_settings_about_version));
		if (prefVersion != null) {
			prefVersion.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) { return false; }
					});
			updatePreferenceSummary(prefVersion, getString(R.string.settings_about_version_summary, getString(R.string.app_version)));
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void enableServicesWithConsent() {
	}
}
