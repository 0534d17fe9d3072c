/*
 * Shows the display settings screen from R.xml.prefs_display, bound to the same private
 * "Preferencias" file that the workout screens read. Each update*Preference method sets one
 * preference's summary to its current value. Called with null from onCreate, it uses the stored or
 * default value; called from that preference's change listener, it uses the value about to be
 * saved. For the list-type settings the value is looked up in a values array, and the entry at the
 * same index of a parallel options array is shown, so the user sees a label instead of the raw
 * value.
 */
package org.ixdetix.heartmonitorfree.activities.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.ixdetix.heartmonitorfree.activities.R;

public class DisplaySettingsActivity extends PreferenceBaseActivity
{

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        PreferenceManager       cManager    = null;

        super.onCreate( savedInstanceState );

        cManager = getPreferenceManager();
        // Name and mode are set before addPreferencesFromResource so the inflated preferences read
        // their initial values from "Preferencias" and save to it.
        cManager.setSharedPreferencesName( "Preferencias" );
        cManager.setSharedPreferencesMode( Context.MODE_PRIVATE );

        addPreferencesFromResource( R.xml.prefs_display );

        // Each summary is filled once with null, meaning no pending value, so it reflects what is
        // already stored or the default.
        updateBackcountEnabledPreference( null );
        updateBackcountTimePreference( null );
        updatePrimaryDisplayPreference( null );
        updateSecondaryDisplayPreference( null );
        updateStatsDisplayPreference( null );
        updateTimeDisplayPreference( null );

        // A change listener runs before the new value is saved, so each listener passes newValue
        // on to its update method instead of letting that method read the old value; returning
        // true lets the change be stored. Every key looked up here must exist in prefs_display,
        // since findPreference's result is used without a check.
        findPreference( getString( R.string.key_settings_display_backcount_enabled ) ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                updateBackcountEnabledPreference( newValue.toString() );
                return true;
            }
        });

        findPreference( getString( R.string.key_settings_display_backcount_time ) ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                updateBackcountTimePreference( newValue.toString() );
                return true;
            }
        });
        
        findPreference( getString( R.string.key_settings_display_workout_PDM ) ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                updatePrimaryDisplayPreference( newValue.toString() );
                return true;
            }
        });
        
        findPreference( getString( R.string.key_settings_display_workout_ScDM ) ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                updateSecondaryDisplayPreference( newValue.toString() );
                return true;
            }
        });
        
        findPreference( getString( R.string.key_settings_display_workout_StDM ) ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                updateStatsDisplayPreference( newValue.toString() );
                return true;
            }
        });
        
        findPreference( getString( R.string.key_settings_display_workout_TDM ) ).setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                updateTimeDisplayPreference( newValue.toString() );
                return true;
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    private void updateBackcountEnabledPreference( String cValue )
    {
    }

    /**
     * Backcount time has no label array, so its summary shows the value itself through the
     * summary_value format string, or the plain summary when the value is empty.
     */
    private void updateBackcountTimePreference( String cValue )
    {
        Preference      cPref   = null;
        String          cVal    = null;

        cPref = findPreference( getString( R.string.key_settings_display_backcount_time ) );
        if( cPref != null )
        {
            // cVal starts from getString with the key name and the default string. A non-null,
            // non-empty cValue from the listener replaces it, so passing null or "" keeps this
            // starting value.
            cVal = getString( getString( R.string.key_settings_display_backcount_time ), getString( R.string.default_settings_display_backcount_time) );
            if( cValue != null && !cValue.equals( "" ) )
            {
                cVal = cValue;
            }

            // Only when both the starting value and cValue are empty is the generic summary
            // without a value shown.
            if( cVal.equals( "" ) )
            {
                updatePreferenceSummary( cPref, getString( R.string.settings_display_backcount_time_summary ) );
            }
            else
            {
                // The format variant of getString puts cVal into the summary pattern; a value of
                // 10 yields that pattern with 10 inserted.
                updatePreferenceSummary( cPref, getString( R.string.settings_display_backcount_time_summary_value, cVal ) );
            }
        }
    }
    
    /**
     * Same flow as the backcount time summary, plus a translation step: the value is looked up in
     * primary_display_values and the label at the same index in primary_display_options is shown.
     * The two arrays must have the same length and order, or the summary gets the wrong label or
     * the lookup runs out of bounds.
     */
    private void updatePrimaryDisplayPreference( String cValue )
    {
        Preference  cPref           = null;
        String      cVal            = null;
        String[]    cValArray       = null;
        String[]    cValDisplay     = null;
        int         nPos            = 0;
        
        cPref = findPreference( getString( R.string.key_settings_display_workout_PDM ) );
        if( cPref != null )
        {
            cVal = getString( getString( R.string.key_settings_display_workout_PDM ), getString( R.string.default_settings_display_workout_PDM) );
            if( cValue != null && !cValue.equals( "" ) )
            {
                cVal = cValue;
            }
            
            if( cVal.equals( "" ) )
            {
                updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_PDM_summary ) );
            }
            else
            {
                cValArray = getResources().getStringArray( R.array.primary_display_values );
                cValDisplay = getResources().getStringArray( R.array.primary_display_options );
                // getIndex gives the position of cVal in the values array, or -1 when it is
                // absent; with values A, B, C and cVal B, nPos is 1 and the summary shows
                // options[1].
                nPos = getIndex( cValArray, cVal );
                if( nPos != -1 )
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_PDM_summary_value, cValDisplay[ nPos ] ) );
                }
                else
                {
                    // A value that is not in the values array is shown raw rather than left out.
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_PDM_summary_value, cVal ) );
                }
            }
        }
    }
    
    /**
     * Same lookup as the primary display summary, using the secondary_display arrays and the ScDM
     * key and strings.
     */
    private void updateSecondaryDisplayPreference( String cValue )
    {
        Preference  cPref           = null;
        String      cVal            = null;
        String[]    cValArray       = null;
        String[]    cValDisplay     = null;
        int         nPos            = 0;
        
        cPref = findPreference( getString( R.string.key_settings_display_workout_ScDM ) );
        if( cPref != null )
        {
            cVal = getString( getString( R.string.key_settings_display_workout_ScDM ), getString( R.string.default_settings_display_workout_ScDM) );
            if( cValue != null && !cValue.equals( "" ) )
            {
                cVal = cValue;
            }
            
            if( cVal.equals( "" ) )
            {
                updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_ScDM_summary ) );
            }
            else
            {
                cValArray = getResources().getStringArray( R.array.secondary_display_values );
                cValDisplay = getResources().getStringArray( R.array.secondary_display_options );
                nPos = getIndex( cValArray, cVal );
                if( nPos != -1 )
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_ScDM_summary_value, cValDisplay[ nPos ] ) );
                }
                else
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_ScDM_summary_value, cVal ) );
                }
            }
        }
    }
    
    /**
     * Same lookup, using the stats_display arrays and the StDM key and strings.
     */
    private void updateStatsDisplayPreference( String cValue )
    {
        Preference  cPref           = null;
        String      cVal            = null;
        String[]    cValArray       = null;
        String[]    cValDisplay     = null;
        int         nPos            = 0;
        
        cPref = findPreference( getString( R.string.key_settings_display_workout_StDM ) );
        if( cPref != null )
        {
            cVal = getString( getString( R.string.key_settings_display_workout_StDM ), getString( R.string.default_settings_display_workout_StDM) );
            if( cValue != null && !cValue.equals( "" ) )
            {
                cVal = cValue;
            }
            
            if( cVal.equals( "" ) )
            {
                updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_StDM_summary ) );
            }
            else
            {
                cValArray = getResources().getStringArray( R.array.stats_display_values );
                cValDisplay = getResources().getStringArray( R.array.stats_display_options );
                nPos = getIndex( cValArray, cVal );
                if( nPos != -1 )
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_StDM_summary_value, cValDisplay[ nPos ] ) );
                }
                else
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_StDM_summary_value, cVal ) );
                }
            }
        }
    }
    
    /**
     * Same lookup, using the time_display arrays and the TDM key and strings. The four list
     * methods differ only in these resource IDs, so any change to the lookup must be repeated in
     * each of them.
     */
    private void updateTimeDisplayPreference( String cValue )
    {
        Preference  cPref           = null;
        String      cVal            = null;
        String[]    cValArray       = null;
        String[]    cValDisplay     = null;
        int         nPos            = 0;
        
        cPref = findPreference( getString( R.string.key_settings_display_workout_TDM ) );
        if( cPref != null )
        {
            cVal = getString( getString( R.string.key_settings_display_workout_TDM ), getString( R.string.default_settings_display_workout_TDM) );
            if( cValue != null && !cValue.equals( "" ) )
            {
                cVal = cValue;
            }
            
            if( cVal.equals( "" ) )
            {
                updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_TDM_summary ) );
            }
            else
            {
                cValArray = getResources().getStringArray( R.array.time_display_values );
                cValDisplay = getResources().getStringArray( R.array.time_display_options );
                nPos = getIndex( cValArray, cVal );
                if( nPos != -1 )
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_TDM_summary_value, cValDisplay[ nPos ] ) );
                }
                else
                {
                    updatePreferenceSummary( cPref, getString( R.string.settings_display_workout_TDM_summary_value, cVal ) );
                }
            }
        }
    }
}
