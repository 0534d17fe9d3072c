/*
 * Builds the free-workout setup screen: it loads the training zone sets and activity types from
 * DatabaseManager, shows them in three spinners plus a duration field, and turns the user's choice
 * into a WorkoutConfig. The private SharedPreferences file "Preferencias" links the pieces.
 * getWorkoutConfig writes the chosen duration, zone set, initial zone and activity IDs there, and
 * readLastConfig and the zone-set listener read them back to preselect the same values next time.
 * The initial-zone spinner has no fixed list; it is refilled from whichever zone set is selected.
 */
package org.ixdetix.heartmonitorfree.activities.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;
import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;
import org.ixdetix.heartmonitorfree.data.WorkoutConfig;

public class FreeWorkoutConfigFragment extends WorkoutConfigFragment
{
    /**
     * Objeto usado para acceso a los spinners de la configuración
     */
    private Spinner	    m_cSpnTrainingZones         = null;
    /**
     * The adapter fields are kept so readLastConfig can turn a restored object into its spinner
     * position with getPosition.
     */
    private ArrayAdapter<TrainingZoneSet> m_cTrainingZonesAdapter = null;
    private Spinner         m_cSpnInitZone          = null;
    /**
     * Replaced by a new adapter every time the zone-set selection changes, so it holds the zones
     * of the currently selected set.
     */
    private ArrayAdapter<TrainingZone> m_cInitZoneAdapter = null;
    private Spinner         m_cSpnInitActivity      = null;
    private ArrayAdapter<WorkoutActivityType> m_cInitActivityAdapter = null;
    private EditText        m_cTxtWorkoutTime       = null;

    /**
     * Filled once in onCreateView from the database; readLastConfig searches these lists by ID, so
     * they must be loaded before it runs.
     */
    private ArrayList<TrainingZoneSet> m_cTrainingZonesSet = null;
    private ArrayList<WorkoutActivityType> m_cListaActividades = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DatabaseManager cDatabase = null;

        View v = inflater.inflate( R.layout.free_workout_config, null );

        //----------------------------------------------------------------------
        // Leemos los datos que necesitamos de la base de datos

        cDatabase = DatabaseManager.getInstance( getActivity() );

        m_cTrainingZonesSet = cDatabase.loadTrainingZones( true );
        m_cListaActividades = cDatabase.loadActivities();

        //----------------------------------------------------------------------
        // Configuramos las vistas para introducir los datos

        m_cSpnInitZone      = (Spinner) v.findViewById( R.id.spnInitZone );

        m_cSpnTrainingZones = (Spinner) v.findViewById( R.id.spnSelectorZonas );

        // The adapter wraps m_cTrainingZonesSet itself, so the positions it reports match indices
        // in that list.
        m_cTrainingZonesAdapter = new ArrayAdapter<TrainingZoneSet>( getActivity(), android.R.layout.simple_spinner_item, m_cTrainingZonesSet );
        m_cTrainingZonesAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        m_cSpnTrainingZones.setAdapter( m_cTrainingZonesAdapter );
        // A zone-set selection, whether made by the user or by readLastConfig's setSelection,
        // rebuilds the initial-zone spinner from that set's zones and tries to reselect the last
        // saved zone.
        m_cSpnTrainingZones.setOnItemSelectedListener( new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                long                lId     = 0;
                TrainingZoneSet     cTZS    = null;
                TrainingZone        cTZ     = null;
                int                 nPos    = 0;

                cTZS = (TrainingZoneSet) adapterView.getItemAtPosition( position );

                // Cargamos las zonas del conjunto seleccionado en el spinner de zona inicial
                m_cInitZoneAdapter = new ArrayAdapter<TrainingZone>( getActivity(), android.R.layout.simple_spinner_item, cTZS.getZones() );
                m_cInitZoneAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
                m_cSpnInitZone.setAdapter( m_cInitZoneAdapter );

                // Reads the initial zone ID last saved by getWorkoutConfig, falling back to the
                // default resource string parsed as a long; that string must be numeric or
                // parseLong throws.
                lId = getActivity().getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getLong( getString(R.string.key_last_training_zone), Long.parseLong( getString(R.string.default_last_training_zone) ) );
                // An ID of 0 counts as no saved zone and goes straight to the first entry.
                if( lId != 0 )
                {
                    cTZ = cTZS.getZone( lId );
                }
                else
                {
                    cTZ = null;
                }

                if( cTZ != null )
                {
                    // getPosition returns -1 when the zone is not in this adapter, for example a
                    // saved zone that does not belong to the selected set; that is clamped to 0 so
                    // the first zone is selected.
                    nPos = m_cInitZoneAdapter.getPosition( cTZ );
                    if( nPos < 0 )
                    {
                        nPos = 0;
                    }
                    m_cSpnInitZone.setSelection( nPos );
                }
                else
                {
                    m_cSpnInitZone.setSelection( 0 );
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // nada
            }
        });

        m_cTxtWorkoutTime  = (EditText) v.findViewById( R.id.editWorkoutTime );

        m_cSpnInitActivity  = (Spinner) v.findViewById( R.id.spnInitActivity );
        m_cInitActivityAdapter = new ArrayAdapter<WorkoutActivityType>( getActivity(), android.R.layout.simple_spinner_item, m_cListaActividades );
        m_cInitActivityAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        m_cSpnInitActivity.setAdapter( m_cInitActivityAdapter );

        // Must run after every adapter is attached, because it selects items by adapter position;
        // the zone-set selection it makes raises the selection event that fills the initial-zone
        // spinner.
        readLastConfig();

        return v;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public WorkoutConfig getWorkoutConfig()
    {
        WorkoutConfig           cConfig     = null;
        TrainingZoneSet         cTZS        = null;
        TrainingZone            cTZ         = null;
        WorkoutActivityType     cAct        = null;
        SharedPreferences       cPrefs      = null;
        SharedPreferences.Editor cPrefsEdit = null;
        int                     nTime       = 0;
        String                  cTxt        = null;

        cConfig = new WorkoutConfig();

        try
        {
            // Establecemos la duracion
            cTxt = m_cTxtWorkoutTime.getText().toString();
            // An empty field leaves nTime at 0. Text that is not an int, such as "abc", throws
            // NumberFormatException and the catch also sets 0, while "30" gives a duration of 30.
            if( cTxt.length() > 0 )
            {
                nTime = Integer.parseInt( cTxt );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            nTime = 0;
        }
        cConfig.setDuracion( nTime );

        // Establecemos el set de zonas de entrenamiento
        cTZS = (TrainingZoneSet) m_cSpnTrainingZones.getSelectedItem();
        // The config receives the result of copy() rather than the adapter's own object. Each of
        // the three spinners needs a selected item here, since copy() and getId() are called on it
        // directly.
        cConfig.setTrainingZonesSet( cTZS.copy() );

        // Establecemos la zona de entrenamiento inicial
        cTZ = (TrainingZone) m_cSpnInitZone.getSelectedItem();
        cConfig.setInicialZone( cTZ.copy() );

        // Establecemos la actividad inicial
        cAct = (WorkoutActivityType) m_cSpnInitActivity.getSelectedItem();
        cConfig.setInicialActivity( cAct.copy() );

        // Almacenamos los valores seleccionados para el entrenamiento

        cPrefs = getActivity().getSharedPreferences( "Preferencias", Context.MODE_PRIVATE );
        cPrefsEdit = cPrefs.edit();

        // These four keys are the ones readLastConfig and the zone-set listener read, so the
        // choices made here become the preselection the next time the fragment is built.
        cPrefsEdit.putInt( getString( R.string.key_last_workout_time ), nTime );
        cPrefsEdit.putLong( getString( R.string.key_last_training_zone_set ), cTZS.getId() );
        cPrefsEdit.putLong( getString( R.string.key_last_activity ), cAct.getId() );
        cPrefsEdit.putLong( getString( R.string.key_last_training_zone ), cTZ.getId() );

        // commit writes synchronously, so the values are stored before the config is handed back.
        cPrefsEdit.commit();

        return cConfig;
    }

    /**
     * Establecemos los datos en los controles a partir en base a la ultima configuracion realizada por el usuario.
     *
     * Nota:
     * - Al llamar a este metodo ya deben estar cargados los datos de las zonas, porque hacemos referencias directas
     *   a los elementos de la lista almenamiendo su posicion
     */
    private void readLastConfig()
    {
        SharedPreferences   cPrefs          = null;
        int                 nTime           = 0;
        long                lId             = 0;
        TrainingZoneSet     cTZS            = null;
        WorkoutActivityType cAct            = null;

        cPrefs = getActivity().getSharedPreferences( "Preferencias", Context.MODE_PRIVATE );

        try
        {
            // Each setting is restored in its own try block, so a failure in one, such as a
            // non-numeric default string, still lets the others be restored.
            nTime = cPrefs.getInt(
                    getString( R.string.key_last_workout_time ),
                    Integer.parseInt( getString( R.string.default_last_workout_time ) ) );

            m_cTxtWorkoutTime.setText( Integer.toString( nTime ) );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            // Conjunto de zonas de entrenamiento

            lId = cPrefs.getLong(
                    getString( R.string.key_last_training_zone_set ),
                    Long.parseLong( getString( R.string.default_last_training_zone_set ) ) );
            cTZS = null;
            // Matches by ID because only the ID is stored; if no set has that ID the spinner keeps
            // its first item.
            for( TrainingZoneSet cActual : m_cTrainingZonesSet )
            {
                if( cActual.getId() == lId  )
                {
                    cTZS = cActual;
                    break;
                }
            }
            if( cTZS != null )
            {
                // cTZS is an element of the same list that backs the adapter, so getPosition finds
                // it, and the resulting selection event fills the initial-zone spinner.
                m_cSpnTrainingZones.setSelection( m_cTrainingZonesAdapter.getPosition( cTZS ) );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            // Actividad

            cAct = null;
            lId = cPrefs.getLong(
                    getString( R.string.key_last_activity ),
                    Long.parseLong( getString( R.string.default_last_activity ) ) );
            // Same ID search as for the zone set; an unknown activity ID leaves the spinner on its
            // first item.
            for( WorkoutActivityType cActual : m_cListaActividades )
            {
                if( cActual.getId() == lId )
                {
                    cAct = cActual;
                    break;
                }
            }
            if( cAct != null )
            {
                m_cSpnInitActivity.setSelection( m_cInitActivityAdapter.getPosition( cAct ) );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
}
