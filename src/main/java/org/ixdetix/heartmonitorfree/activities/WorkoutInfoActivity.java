/*
 * Shows one stored workout, loaded by the id in the launching intent, and lets the user rename it,
 * edit its notes and share it as a CSV file. Loading and saving both go through WorkoutAccessTask,
 * which shows a modal progress dialog first and passes its result to dismissProgressDialog. A load
 * fills m_cWorkout and refreshes the views, while a save closes the activity. Edits stay only in
 * the name and notes text views until back is pressed or the share action runs; at that point they
 * are copied into m_cWorkout. A back press therefore saves, and the screen closes only once the
 * save task returns.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.views.HeartRateView;

/**
 * Muestra el resumen de un entrenamiento guardado y permite editar su
 * nombre y sus notas, así como compartirlo en formato CSV.
 */
public class WorkoutInfoActivity extends AppCompatActivity {

    /**
     * Created on first use by showProgressDialog and reused by the later save task, so at most one
     * progress dialog exists per activity.
     */
    private ProgressDialog progressDialog;

    /*
     * Vistas con las que interactuamos con el usuario
     *
     */
    private HeartRateView m_cHeartRateView = null;
    
    /**
     * Stays null until the load task delivers a result; updateUI, onBackPressed and createTempFile
     * all read it.
     */
    private WorkoutData m_cWorkout = null;
    
    /**
     * The name and notes views also hold the user's unsaved edits, and saving and exporting read
     * from them.
     */
    private TextView m_cTxtName = null;
    private TextView m_cTxtDate = null;
    private TextView m_cTxtDuration = null;
    private TextView m_cTxtCalories = null;

    private TextView m_cTxtAvgHeartRate = null;
    private TextView m_cTxtMaxHeartRate = null;
    private TextView m_cTxtMinHeartRate = null;

    private TextView m_cTxtNotas = null;
    
    /*
     * Creación de variables que utilizamos para la construcción dinámica
     * del texto.
     * 
     */
    private StringBuilder m_cStringBuilder = new StringBuilder();
    /**
     * Configured in onCreate to print whole numbers with at least two digits, for the hh:mm:ss
     * fields.
     */
    private DecimalFormat m_cEnteroFormat = new DecimalFormat();
    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With two minimum digits, 7 prints as "07"; values above 99, such as 123 hours, still
        // print in full.
        m_cEnteroFormat.setMinimumIntegerDigits(2);
        m_cEnteroFormat.setMaximumFractionDigits(0);
        
        /*
         * Inicializamos la interfaz de usuario 
         */
        setContentView(R.layout.activity_info_workout);
        
        m_cHeartRateView = (HeartRateView) findViewById(R.id.viewWIGraph);
        
        m_cTxtName = (TextView)findViewById(R.id.txtWIName);
        m_cTxtDate = (TextView)findViewById(R.id.txtWIDate);
        
        m_cTxtDuration = (TextView)findViewById(R.id.txtWIDuration);
        m_cTxtCalories = (TextView)findViewById(R.id.txtWICalories);

        m_cTxtAvgHeartRate = (TextView)findViewById(R.id.txtWIAvgRate);
        m_cTxtMaxHeartRate = (TextView)findViewById(R.id.txtWIMaxRate);
        m_cTxtMinHeartRate = (TextView)findViewById(R.id.txtWIMinRate);
        
        m_cTxtNotas = (TextView)findViewById(R.id.txtWINotas);

        // The labels are clickable too, so tapping either the label or its value opens the same
        // edit dialog.
        final TextView textViewName = (TextView)findViewById(R.id.txtWINameLabel);
        final TextView textViewNote = (TextView)findViewById(R.id.txtWINotasLabel);

        /*
         * Intentamos obtener el entrenamiento asociado
         */

        if ((getIntent() != null) && (getIntent().getExtras()!=null)) {
            
            // The long is boxed into a non-null Long, which picks the load constructor and the
            // load branch of doInBackground. If extras exist but the key is missing, the load
            // still runs with id 0.
            long workoutid = getIntent().getExtras().getLong("Workout ID", 0);
            new WorkoutAccessTask(this, workoutid).execute();        
        }
        
        m_cTxtName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterNameDialog();
            }
        });

        textViewName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterNameDialog();
            }
        });

        m_cTxtNotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterNoteDialog();
            }
        });

        textViewNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterNoteDialog();
            }
        });

    }

    /**
     * Runs when the progress dialog must close: after either task, and from onDestroy. The views
     * are refreshed only after a load, and a save (finish true) closes the activity. onDestroy
     * passes (null, false), which clears m_cWorkout and only dismisses the dialog so its window is
     * not left attached.
     */
    private void dismissProgressDialog(WorkoutData workoutData, boolean finish) {
        m_cWorkout = workoutData;
        if (m_cWorkout != null && ! finish){
            updateUI();
        }

        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        if (finish){
            finish();
        }
    }

    /**
     * The first call creates an indeterminate dialog that uses the loading string as both title
     * and message. Later calls show the same instance again. It cannot be cancelled, so the user
     * waits for the task to finish.
     */
    private void showProgressDialog() {
        if (progressDialog == null){
            String loadingString = getString(R.string.strLoading);
            progressDialog = ProgressDialog.show(this, loadingString, loadingString, true);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the dialog is dismissed while its window still exists.
        dismissProgressDialog(null, false);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_workout_info_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the share item is handled here; every other item goes to the default handling.
        if (item.getItemId() != R.id.menu_share_workout) {
            return super.onOptionsItemSelected(item);
        }
        showShareMenu();
        return true;
    }

    /**
     * Builds the CSV first; if that returns null, a toast is shown instead of a chooser. The file
     * is shared through a content URI rather than a file path.
     */
    private void showShareMenu(){
        File fileToShare = createTempFile();
        if (fileToShare != null){
            try{
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // FileProvider.getUriForFile throws IllegalArgumentException when the authority or
                // the file's directory is not set up for a provider. That case is caught below and
                // reported to Crashlytics, and no chooser opens.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "org.ixdetix.heartmonitorfree.fileprovider", fileToShare));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "text");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileToShare.getName());
                shareIntent.setType("text/csv");

                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.str_send_to)));
            }
            catch (IllegalArgumentException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else {
            Toast.makeText(this, R.string.str_history_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Actualización de la interfaz de usuario con los datos de la actividad
     */
    private void updateUI(){
        
        if (m_cWorkout!=null) {
                
            // The duration is held in seconds and converted to milliseconds here. For example,
            // 3725 s gives 3725000 ms, then 1 hour, 125000 ms left, 2 minutes, and 5 seconds,
            // shown as "01:02:05".
            long durationMillis = m_cWorkout.getDuracion() * 1000;
            
            int hours = (int) (durationMillis / (1000*60*60));
            int mins = (int) ((durationMillis % (1000*60*60)) / (1000*60));
            int secs = (int) (((durationMillis % (1000*60*60)) % (1000*60)) / 1000);
            
            String strHours = m_cEnteroFormat.format(hours);        
            String strMins = m_cEnteroFormat.format(mins);
            String strSecs = m_cEnteroFormat.format(secs);
            
            /* Actualizamos las gráficas */
            m_cHeartRateView.setWorkout(m_cWorkout);
    
            /* Actualizamos los indicadores del entrenamiento */
            m_cTxtDate.setText(DateFormat.getDateTimeInstance().format(new Date(m_cWorkout.getInitTime())));
            // The fields are filled from m_cWorkout, which at this point reflects the stored data
            // or the last edits copied in by sharing.
            m_cTxtName.setText(m_cWorkout.getNombre());
            m_cTxtDuration.setText(strHours+":"+strMins+":"+strSecs );
            
            m_cTxtCalories.setText(Integer.toString(m_cWorkout.getCalorias()) + " cal");
            
            m_cTxtAvgHeartRate.setText(Integer.toString(m_cWorkout.getAvgHeartBeat()) + " bpm");
            m_cTxtMaxHeartRate.setText(Integer.toString(m_cWorkout.getMaxHeartBeat()) + " bpm");
            m_cTxtMinHeartRate.setText(Integer.toString(m_cWorkout.getMinHeartBeat()) + " bpm");

            m_cTxtNotas.setText(m_cWorkout.getNotas());
            
            m_cHeartRateView.invalidate();
            
            // Asks for the options menu to be rebuilt now that workout data is on screen.
            supportInvalidateOptionsMenu();
        }
        
    }



    /**
     *
     * Esta función se ejecutará al resumir la actividad
     *
     */
    @Override
    protected void onResume() {
        // On the first resume the load task has usually not finished, so updateUI finds m_cWorkout
        // null and does nothing; the task's result refreshes the views later.
        super.onResume();
        
        /*
         * Vamos a actualizar la interfaz de usuario a partir 
         * de este punto, para que esté perfectamente sincronizada
         */
        updateUI();

    }


    @Override
    public void onBackPressed() {
        // Instead of closing at once, the edited name and notes are copied into the workout and a
        // save task is started. That task's onPostExecute finishes the activity. Without a loaded
        // workout, back behaves normally.
        if (m_cWorkout != null) {
            final String nombre = m_cTxtName.getText().toString();
            final String notas = m_cTxtNotas.getText().toString();


            m_cWorkout.setNombre(nombre);
            m_cWorkout.setNotas(notas);

            new WorkoutAccessTask(this, m_cWorkout).execute();
        } else {
            super.onBackPressed();
        }

    }

    //========================================================================================================
    //
    //    Acciones de usuario relacionadas con entradas del menú, Lanzamiento de actividades, etc
    //
    //========================================================================================================
    
    
    /**
     * Por defecto generamos un intent para enviar información sobre el workout
     * 
     * @return intent por defecto para el workout
     */
    private Intent getDefaultShareIntent(){
        // Builds a bare send intent typed as CSV, with no stream or text attached.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/csv");
        return intent;
    }

    /**
     * Genera un fichero CSV con los datos del entrenamiento para compartirlo.
     *
     * @return el fichero generado, o null si se produce algún error
     */
    public File createTempFile() {
        // Any exception, including a missing workout, is caught below and turns the result into
        // null, which showShareMenu reports with a toast.
        File NewFile = null;
        FileWriter fw = null;

        try {
            // Copies the on-screen edits into the workout so the exported name and notes match
            // what the user sees, even before a save.
            m_cWorkout.setNombre(m_cTxtName.getText().toString());
            m_cWorkout.setNotas(m_cTxtNotas.getText().toString());
            String name = m_cWorkout.getNombre() + ".csv";
            // Slashes would be read as directory separators, so "Run 1/2" becomes the file name
            // "Run 1-2.csv".
            name = name.replace("/", "-");

            // A subdirectory of the app's internal files directory; the FileProvider call in
            // showShareMenu can only serve files from a directory configured for it.
            File path = new File(getFilesDir(), "share_files");
            path.mkdirs();

            NewFile = new File(path, name);

            // FileWriter truncates an existing file, so an earlier export with the same name is
            // replaced rather than appended to.
            if (!NewFile.exists()) {
                NewFile.createNewFile();
            }

            // The header row has eight columns, in the same order as the summary row written
            // below.
            fw = new FileWriter(NewFile);
            fw.write(getString(R.string.strCsvTitleNombre));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleInicio));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleDuracion));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleCalorias));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleAvg));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleMin));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleMax));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleNotes));
            fw.write("\n");


            // Same hours, minutes and seconds split as in updateUI.
            long durationMillis = m_cWorkout.getDuracion()*1000;
            
            int hours = (int) (durationMillis / (1000*60*60));
            int mins = (int) ((durationMillis % (1000*60*60)) / (1000*60));
            int secs = (int) (((durationMillis % (1000*60*60)) % (1000*60)) / 1000);
            
            
            
            // The shared builder is cleared before reuse so text from an earlier export is not
            // carried over.
            m_cStringBuilder.setLength(0);
            m_cStringBuilder.append(m_cEnteroFormat.format(hours));
            m_cStringBuilder.append(":");
            m_cStringBuilder.append(m_cEnteroFormat.format(mins));
            m_cStringBuilder.append(":");
            m_cStringBuilder.append(m_cEnteroFormat.format(secs));

            // The name is quoted, with inner quotes doubled as CSV requires, so commas and quotes
            // stay within one field. For example, My "best" run is written as "My ""best"" run".
            fw.write("\"" + m_cWorkout.getNombre().replace("\"", "\"\"") + "\"");
            fw.write(",");
            // Date.toString uses its fixed default format, not the locale format used on screen.
            fw.write(new Date(m_cWorkout.getInitTime()).toString());
            fw.write(",");
            fw.write(m_cStringBuilder.toString());
            fw.write(",");
            fw.write(Integer.toString(m_cWorkout.getCalorias()));
            fw.write(",");
            fw.write(Integer.toString(m_cWorkout.getAvgHeartBeat()));
            fw.write(",");
            // Minimum is written before maximum, matching the order of the header titles.
            fw.write(Integer.toString(m_cWorkout.getMinHeartBeat()));
            fw.write(",");
            fw.write(Integer.toString(m_cWorkout.getMaxHeartBeat()));
            fw.write(",");
            // The notes are Base64-encoded on one line, in the platform default charset, so commas
            // or newlines in them cannot split the row.
            fw.write(Base64.encodeToString(m_cWorkout.getNotas().getBytes(), Base64.NO_WRAP));
            fw.write("\n");

            // A blank line separates the summary block from the per-beat table that follows.
            fw.write("\n");
            fw.write(getString(R.string.strCsvTitleTimestamp));
            fw.write(",");
            fw.write(getString(R.string.strCsvTitleBeats));
            fw.write("\n");

 
            //	Guardado de las pulsaciones del ritmos cardiaco
            for (Point pt:m_cWorkout.getBeats()) {      		
                 // Each point becomes one row, with x in the first column and y in the second,
                 // under the two headers written just above.
                 fw.write(Integer.toString(pt.x) + "," + Integer.toString(pt.y) + "\n");

            }            
        } 
        catch (Exception e) {
            // The partly written file stays on disk, but null is returned so it is never shared.
            e.printStackTrace();
            NewFile = null;
        } 
        finally {
            // Closing flushes the buffered text to the file; an exception from close is swallowed.
            try {
                if (fw != null) {
                    fw.close();
                }
            } 
            catch (Exception e){
            }

        }

        return NewFile;
    }
    



    /**
     * The dialog starts with the current name. Accept changes only the text view; nothing reaches
     * the database until back is pressed.
     */
    private void enterNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.str_workout_summary_name));
        final EditText input = new EditText(this);
        input.setText(m_cTxtName.getText().toString());
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.str_acept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getEditableText().toString();
                m_cTxtName.setText(value);
            }
        });

        alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * Same flow as enterNameDialog, but for the notes view.
     */
    private void enterNoteDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.str_workout_summary_notes));
        final EditText input = new EditText(this);
        input.setText(m_cTxtNotas.getText().toString());
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.str_acept), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getEditableText().toString();
                m_cTxtNotas.setText(value);
            }
        });

        alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.create().show();
    }

    /**
     * clase privada para las tareas en segundo plano
     */
    private class WorkoutAccessTask extends AsyncTask<Void, Void, WorkoutData> {
        
        /**
         * Each constructor sets only one of workoutId and workout. That choice decides between
         * loading and saving, and onPostExecute uses workout != null to decide whether to finish
         * the activity.
         */
        private Long workoutId;
        private WorkoutData workout;
        private Activity activity;

        public WorkoutAccessTask(Activity activity, Long workoutId) {
            this.activity = activity;
            this.workoutId = workoutId;
        }

        public WorkoutAccessTask(Activity activity, WorkoutData workout) {
            this.activity = activity;
            this.workout = workout;
        }

        @Override
        protected WorkoutData doInBackground(Void... params) {
            // workoutId is checked first; with neither field set, the task returns null and
            // nothing is shown.
            if (workoutId != null){
                return loadWorkout();
            }else if(workout != null){
                return saveWorkout();
            }

            return null;
        }

        /**
         * Runs on a background thread. When the stored average is below the stored minimum, the
         * old minimum becomes the average and the minimum is recomputed as the smallest y among
         * the beats. For example, avg 0, min 120 and beats with y values 110, 95 and 130 give avg
         * 120 and min 95. With no beats the minimum stays 0.
         */
        private WorkoutData loadWorkout(){
            final DatabaseManager manager = DatabaseManager.getInstance(activity);
            WorkoutData workoutData = manager.loadWorkoutData(workoutId, true);
            if (workoutData != null){
                if (workoutData.getAvgHeartBeat() < workoutData.getMinHeartBeat()){
                    workoutData.setAvgHeartBeat(workoutData.getMinHeartBeat());
                    workoutData.setMinHeartBeat(0);
                    ArrayList<Point> list = workoutData.getBeats();
                    if (list.size() > 0) {
                        int min = list.get(0).y;
                        for (int i = 1; i<list.size(); i++) {
                            if (list.get(i).y< min) {
                                min = list.get(i).y;
                            }
                        }
                        workoutData.setMinHeartBeat(min);
                    }
                    // The corrected average and minimum are written back, so the correction
                    // happens only once per workout.
                    manager.updateAgvMin(workoutData);
                }
                // Runs for every loaded workout, whether or not it was corrected, using the
                // activities read from the same manager.
                workoutData.analyzeWorkout(manager.loadActivities());
            }
            return workoutData;
        }

        /**
         * Writes only the name and the notes; other fields are left as stored. The same object is
         * returned so onPostExecute has a non-null result.
         */
        private WorkoutData saveWorkout(){
            final DatabaseManager manager = DatabaseManager.getInstance(activity);
            manager.updateWorkoutName(workout);
            manager.updateWorkoutNotas(workout);
            return workout;
        }

        @Override
        protected void onPostExecute(WorkoutData workoutData) {
            // If the activity is already closing, the task does nothing more; onDestroy dismisses
            // the dialog.
            if (isFinishing()) {
                return;
            }
            dismissProgressDialog(workoutData, workout != null);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // load or save.
            showProgressDialog();
        }
    }
}
