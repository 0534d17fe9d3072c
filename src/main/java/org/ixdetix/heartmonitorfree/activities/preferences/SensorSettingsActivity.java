/*
 * Sensor settings screen that lets the user choose a sensor type and opens the system Bluetooth
 * settings. The list offers every type from the resource arrays when the device has Bluetooth Low
 * Energy, and only the first three otherwise. The list's summary follows the chosen option through
 * the base-class helper.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.ixdetix.heartmonitorfree.activities.R;

public class SensorSettingsActivity extends PreferenceBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName("Preferencias");
        pm.setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.prefs_sensores);
        
        // Checked at runtime because the list of offered types depends on Bluetooth Low Energy
        // support.
        boolean bSupportBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        
        ListPreference lstSensorType = (ListPreference) findPreference(getString(R.string.key_settings_sensor_type)); 
		String sSensorType = getString(getString(R.string.key_settings_sensor_type), getString(R.string.default_settings_sensor_type));
		String[] aTextOptions = null, aTextValues = null;
		if (bSupportBLE) {
			aTextOptions = getResources().getStringArray(R.array.sensor_type_options);
    		aTextValues = getResources().getStringArray(R.array.sensor_type_values);
    	}
		else {
			// Without BLE support only the first three sensor types are offered
			aTextOptions = new String[3];
			aTextValues = new String[3];
			// Copies the first three options and values; both resource arrays must hold at least
			// three items.
			for (int i=0; i<3; i++) {
				aTextOptions[i] = getResources().getStringArray(R.array.sensor_type_options)[i];
				aTextValues[i] = getResources().getStringArray(R.array.sensor_type_values)[i];
			}
		}

		// The option labels serve as both summary texts and entries, so the summary shows the
		// chosen label; a stored type missing from the shortened list shows "UNKNOW".
		configureListPreference(lstSensorType, aTextOptions, aTextOptions, aTextValues, sSensorType, null);
        

        findPreference(getString(R.string.key_settings_sensor_bt_config)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the system Bluetooth settings screen.
						Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
						SensorSettingsActivity.this.startActivity(intent);
						return true;
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		configSensor();
	}
	
	private void configSensor() {
	}
}
