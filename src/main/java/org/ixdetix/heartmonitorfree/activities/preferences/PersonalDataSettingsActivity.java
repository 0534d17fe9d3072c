/*
 * Shows and edits the user's personal data (sex, age, weight, resting and maximum heart rate,
 * imperial-unit flag) in the private "Preferencias" preferences file, and keeps each entry's
 * summary text in step with its value. onCreate loads the XML screen, fills every summary through
 * the update methods, then attaches listeners that refresh summaries as values change. Weight is
 * handled by hand: the click listener converts the stored kilograms into the display unit before
 * editing, and the change listener normalizes the typed text, converts pounds back, writes the
 * result itself and refuses the framework's own save. The resting-heart-rate dialog can start an
 * assistant activity whose result is pushed back into the dialog in onActivityResult.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.text.DecimalFormat;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.activities.RHRAssistant;
import org.ixdetix.heartmonitorfree.dialogos.DialogoRHR;
import org.ixdetix.heartmonitorfree.utils.UnitUtils;

public class PersonalDataSettingsActivity extends PreferenceBaseActivity {
	/**
	 * Key listener for the weight box that accepts digits plus both ',' and '.', so either decimal
	 * separator can be typed; getInputType reports the phone input class, so the keyboard offered
	 * is the phone-number one rather than a full text keyboard.
	 */
	public class DecimalKeyListener extends DigitsKeyListener {
		private final char[] acceptedCharacters = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '.' };
		@Override
		protected char[] getAcceptedChars() { return acceptedCharacters; } 
		@Override
		public int getInputType() { return InputType.TYPE_CLASS_PHONE; }  
	};
	
	/**
	 * Configured in onCreate to print exactly one fractional digit, e.g. 80 becomes "80.0"; it
	 * uses the default locale's symbols, which may print a comma, and that is one reason
	 * getDecimalValueString turns commas into points.
	 */
	private DecimalFormat m_cDecimalFormat = new DecimalFormat();; 
	/**
	 * Kept in a field so onActivityResult can write the assistant's value into the same dialog
	 * instance.
	 */
	private DialogoRHR m_cRhrDialog = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        m_cDecimalFormat.setMaximumFractionDigits(1);
        m_cDecimalFormat.setMinimumFractionDigits(1);

		// Naming the file before addPreferencesFromResource makes the inflated preferences read
		// and write the same "Preferencias" file that the base-class helpers use.
		PreferenceManager pm = getPreferenceManager();
        pm.setSharedPreferencesName("Preferencias");
        pm.setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.prefs_personal);
        
        boolean bImperialUnit = getBoolean(getString(R.string.key_settings_user_imperial_unit), false);
        
        // Passing null makes each update method read the stored value (or its default), so every
        // summary is filled on first display.
        updateSexPreference(null);
        updateAgePreference(null);
        updateWeightPreference(null, bImperialUnit);
        updateRHRPreference(null); 
        updateMHRPreference(null);
        updateImperialUnitPreference(null);
        
        findPreference(getString(R.string.key_settings_user_imperial_unit)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						updateImperialUnitPreference(newValue.toString());
						return true;
					}
				});

        findPreference(getString(R.string.key_settings_user_sex)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						updateSexPreference(newValue.toString());
						return true;
					}
				});
        findPreference(getString(R.string.key_settings_user_age)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						updateAgePreference(newValue.toString());
						return true;
					}
				});
        
        findPreference(getString(R.string.key_settings_user_weight)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Loads the stored kilograms into the dialog's edit box in the current
						// unit with one decimal, e.g. stored "80" with metric units shows "80.0".
						EditText ed = ((EditTextPreference)preference).getEditText(); 
						
						String sValue = getString(getString(R.string.key_settings_user_weight), getString(R.string.default_user_weight_value));
						boolean bImperialUnit = getBoolean(getString(R.string.key_settings_user_imperial_unit), false);

						// An empty stored string would not parse, so the default weight is used
						// instead.
						if (sValue.equals("")) sValue = getString(R.string.default_user_weight_value);
						try {
							float fWeightKg = Float.parseFloat(getDecimalValueString(sValue));
							float fWeight = fWeightKg;
							if (bImperialUnit) fWeight = UnitUtils.kgTolbs(fWeightKg);
 							ed.setText(m_cDecimalFormat.format(fWeight));
						} catch (Exception e) { 
							e.printStackTrace(); 
						}
						
						return true;
					}
				});
        findPreference(getString(R.string.key_settings_user_weight)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						preference.setOnPreferenceChangeListener(null);

						boolean bImperialUnit = getBoolean(getString(R.string.key_settings_user_imperial_unit), false);
						// Typed text is normalized first, so "72,5" reaches parseFloat as "72.5";
						// an empty entry or a lone separator falls back to the default weight
						// string.
						String sValue = getDecimalValueString((String)newValue);
						if (sValue.equals("") || sValue.equals(".")) sValue = getString(R.string.default_user_weight_value);
						// In imperial mode the typed number is pounds and is converted to
						// kilograms before storing; Float.toString yields '.'-separated text that
						// updateWeightPreference can parse again.
						if (bImperialUnit) sValue = Float.toString(UnitUtils.lbsTokg(Float.parseFloat(sValue)));

						// The weight is always stored in kg
						setString(getString(R.string.key_settings_user_weight), sValue);
						updateWeightPreference(sValue, bImperialUnit);
						
						preference.setOnPreferenceChangeListener(this); 
						
						// Returning false stops the preference from persisting the raw typed text
						// over the kilogram value just written by setString.
						return false;
					}
				});
        
        
        EditTextPreference etpWeight = (EditTextPreference)findPreference(getString(R.string.key_settings_user_weight)); 
        // Limits what can be typed in the weight box to digits, ',' and '.'.
        etpWeight.getEditText().setKeyListener(new DecimalKeyListener());
        
        // The cast requires the resting-heart-rate entry in the XML to be a DialogoRHR.
        m_cRhrDialog = (DialogoRHR)getPreferenceScreen().findPreference(getString(R.string.key_settings_user_RHR));
        m_cRhrDialog.setOnAssistantClickListener(new DialogoRHR.OnRHRDialogEventListener() {
			@Override
			public void onDialogOK() { updateRHRPreference(null); }
			@Override
			public void onAssistantClick() { 
				Intent intent = new Intent(PersonalDataSettingsActivity.this, RHRAssistant.class);
				// Request code 1 is the one onActivityResult matches for the assistant.
				startActivityForResult(intent, 1);
			}
		});

        findPreference(getString(R.string.key_settings_user_RHR)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						updateRHRPreference(newValue.toString());
						return true;
					}
				});
        findPreference(getString(R.string.key_settings_user_MHR)).setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						updateMHRPreference(newValue.toString());
						return true;
					}
				});
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
	}
	
	/**
	 * Boolean.parseBoolean(null) returns false, so a null argument is handled separately by
	 * reading the stored flag; the weight summary is then redrawn in the chosen unit while the
	 * stored kilograms stay untouched.
	 */
	private void updateImperialUnitPreference(String sValue) {
		boolean bImperialUnit = Boolean.parseBoolean(sValue);
		if (sValue == null) {
			bImperialUnit = getBoolean(getString(R.string.key_settings_user_imperial_unit), false);
		}
		updateWeightPreference(null, bImperialUnit);
	}

	/**
	 * A null or empty argument falls back to the stored value or its default; if that is empty too
	 * the generic summary is shown. Otherwise the value is looked up in sex_type_values and the
	 * label at the same index of sex_type_options is shown, or the raw value when no match is
	 * found.
	 */
	private void updateSexPreference(String sValue) {
		Preference preference = findPreference(getString(R.string.key_settings_user_sex));
		if (preference != null) {
			String sPreferenceName = getString(R.string.key_settings_user_sex);
			String sCurrentValue = getString(sPreferenceName, getString(R.string.default_user_sex_value));
			
			
			if ((sValue == null) || sValue.equals("")) sValue = sCurrentValue;
			if (sValue.equals("")) updatePreferenceSummary(preference, getString(R.string.settings_user_sex_summary));
			else {
				String[] aTextValues  = getResources().getStringArray(R.array.sex_type_values);
	    		String[] aTextOptions = getResources().getStringArray(R.array.sex_type_options);
	    		
	    		int idx = getIndex(aTextValues, sValue);
	    		if (idx != -1) updatePreferenceSummary(preference, getString(R.string.settings_user_sex_summary_value, aTextOptions[idx]));
	    		else updatePreferenceSummary(preference, getString(R.string.settings_user_sex_summary_value, sValue));
			}
		}

	}
	/**
	 * Same fallback as the sex entry, but the age is shown as entered, without a lookup.
	 */
	private void updateAgePreference(String sValue) {
		Preference preference = findPreference(getString(R.string.key_settings_user_age));
		if (preference != null) {
			String sPreferenceName = getString(R.string.key_settings_user_age);
			String sCurrentValue = getString(sPreferenceName, getString(R.string.default_user_age_value));

			if ((sValue == null) || sValue.equals("")) sValue = sCurrentValue;
			if (sValue.equals("")) updatePreferenceSummary(preference, getString(R.string.settings_user_age_summary));
			else updatePreferenceSummary(preference, getString(R.string.settings_user_age_summary_value, sValue));
		}
	}
	
	/**
	 * Turns every comma into a point, then, if more than one point remains, keeps only the last as
	 * the decimal separator and drops the others, e.g. "1.234,5" becomes "1.234.5", splits into
	 * "1.234" and "5", and ends as "1234.5". A single separator such as "72,5" just becomes
	 * "72.5". The argument must not be null.
	 */
	private String getDecimalValueString(String sValue) {
		sValue = sValue.replace(',', '.');
		int decimalPointIndex = sValue.lastIndexOf('.');
		int firstDecimalPointIndex = sValue.indexOf('.');
		if ((decimalPointIndex != -1) && (decimalPointIndex != firstDecimalPointIndex)) {
			String decimals = sValue.substring(decimalPointIndex+1, sValue.length());
			sValue = sValue.substring(0, decimalPointIndex);
			sValue = sValue.replace(".", "");
			sValue += ".";
			sValue += decimals;
		}
		
		return sValue;
	}
	/**
	 * sValue is in kilograms and must already be '.'-separated for Float.parseFloat; when
	 * bImperialUnit is set it is converted to pounds for display only, and the summary gets the
	 * one-decimal number and the unit label.
	 */
	private void updateWeightPreference(String sValue, boolean bImperialUnit) {
		Preference preference = findPreference(getString(R.string.key_settings_user_weight));
		if (preference != null) {
			String sUnit = (bImperialUnit ? getString(R.string.str_unit_lbs) : getString(R.string.str_unit_kg));
			String sPreferenceName = getString(R.string.key_settings_user_weight);
			String sCurrentValue = getString(sPreferenceName, getString(R.string.default_user_weight_value));

			if ((sValue == null) || sValue.equals("")) sValue = sCurrentValue;
			if (sValue.equals("")) {
				updatePreferenceSummary(preference, getString(R.string.settings_user_weight_summary));
			}
			else {
				float fWeightKg = Float.parseFloat(sValue);
				float fWeight = fWeightKg;
				if (bImperialUnit) fWeight = UnitUtils.kgTolbs(fWeightKg);
 				updatePreferenceSummary(preference, getString(R.string.settings_user_weight_summary_value, m_cDecimalFormat.format(fWeight), sUnit));
			}
		}
	}
	/**
	 * Same fallback rules as the age entry; the resting heart rate appears in the summary
	 * verbatim.
	 */
	private void updateRHRPreference(String sValue) {
		Preference preference = findPreference(getString(R.string.key_settings_user_RHR));
		if (preference != null) {
			String sPreferenceName = getString(R.string.key_settings_user_RHR);
			String sCurrentValue = getString(sPreferenceName, getString(R.string.default_user_rhr_value));

			if ((sValue == null) || sValue.equals("")) sValue = sCurrentValue;
			if (sValue.equals("")) {
				updatePreferenceSummary(preference, getString(R.string.settings_user_rhr_summary));

			}
			else {
				updatePreferenceSummary(preference, getString(R.string.settings_user_rhr_summary_value, sValue));
			}
		}
	}
	/**
	 * Same fallback rules as the age entry; the maximum heart rate appears in the summary
	 * verbatim.
	 */
	private void updateMHRPreference(String sValue) {
		Preference preference = findPreference(getString(R.string.key_settings_user_MHR));
		if (preference != null) {
			String sPreferenceName = getString(R.string.key_settings_user_MHR);
			String sCurrentValue = getString(sPreferenceName, getString(R.string.default_user_mhr_value));

			if ((sValue == null) || sValue.equals("")) sValue = sCurrentValue;
			if (sValue.equals("")) {
				updatePreferenceSummary(preference, getString(R.string.settings_user_mhr_summary));
			}
			else {
				updatePreferenceSummary(preference, getString(R.string.settings_user_mhr_summary_value, sValue));
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Result of the RHR assistant
			case 1:
				// A cancelled assistant leaves the dialog unchanged; a successful one supplies the
				// "RHR" int extra, read as 0 when absent.
				if (resultCode == RESULT_OK) {
					final int recommendedRHR = data.getIntExtra("RHR", 0);
					m_cRhrDialog.setValue(recommendedRHR);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data); 
		} 
	}
}
