/*
 * Shows the summary of one stored workout and lets the user rename it, annotate it, keep it or
 * delete it. onCreate reads the "Workout ID" extra and starts WorkoutAccessTask in load mode,
 * which shows a progress dialog and reads the workout off the main thread. onPostExecute hands the
 * result to dismissProgressDialog, which stores it in m_cWorkout and fills the views through
 * updateUI. The name and notes dialogs change only the TextViews. Save copies those texts into the
 * workout and runs the same task in save mode, whose completion finishes the activity. Discard
 * deletes the workout and closes.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.views.HeartRateView;

public class WorkoutSummaryActivity extends AppCompatActivity {

	private Button m_cBtnSave = null;
	private Button m_cBtnDiscard = null;
	private HeartRateView m_cHeartRateView = null;
	private WorkoutData m_cWorkout = null;	

	private TextView m_cTxtName = null;
	private TextView m_cTxtDate = null;
	private TextView m_cTxtDuration = null;
	private TextView m_cTxtCalories = null;
	private TextView m_cTxtAvgHeartRate = null;
	private TextView m_cTxtMaxHeartRate = null;
	private TextView m_cTxtMinHeartRate = null;
	private TextView m_cTxtNotas = null;
	
	private ProgressDialog progressDialog;
    private StringBuilder m_cStringBuilder = new StringBuilder();
    /**
     * Formats the hours, minutes and seconds of the duration: at least two integer digits and no
     * fraction, so 5 becomes "05".
     */
    private DecimalFormat m_cEnteroFormat = new DecimalFormat();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Configured before any load can complete, because updateUI depends on this padding.
		m_cEnteroFormat.setMinimumIntegerDigits(2);
    	m_cEnteroFormat.setMaximumFractionDigits(0);

		setContentView(R.layout.activity_summary_workout);				
		
		m_cBtnSave = (Button)findViewById(R.id.btnSave);
		m_cBtnSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// m_cWorkout stays null until the load task returns, so pressing Save earlier
				// closes the screen without writing anything.
				if (m_cWorkout != null) {
					String strName = m_cTxtName.getText().toString();
					String strNotes = m_cTxtNotas.getText().toString();
					
					// Name and notes edits live only in the TextViews until this point, where they
					// are copied into the workout before it is saved.
					m_cWorkout.setNombre(strName);
					m_cWorkout.setNotas(strNotes);
					(new WorkoutAccessTask(WorkoutSummaryActivity.this, m_cWorkout)).execute();
				} else {
					finish();
				}
			}
		});
			
		m_cBtnDiscard = (Button)findViewById(R.id.btnDiscard);
		m_cBtnDiscard.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// If no workout was loaded, nothing is deleted and the screen simply closes.
				if (m_cWorkout != null) {
					// Eliminar el entrenamiento!!!
			    	DatabaseManager dbManager = DatabaseManager.getInstance(WorkoutSummaryActivity.this);
					dbManager.deleteWorkout(m_cWorkout.getId());
				}
			 
				finish();
			}
		});
		
		m_cHeartRateView = (HeartRateView) findViewById(R.id.viewWSGraph);
		m_cTxtName = (TextView) findViewById(R.id.txtWSName);
		m_cTxtDate = (TextView) findViewById(R.id.txtWSDate);
		m_cTxtDuration = (TextView) findViewById(R.id.txtWSDuration);
		m_cTxtCalories = (TextView) findViewById(R.id.txtWSCalories);
		m_cTxtAvgHeartRate = (TextView) findViewById(R.id.txtWSAvgRate);
		m_cTxtMaxHeartRate = (TextView) findViewById(R.id.txtWSMaxRate);
		m_cTxtMinHeartRate = (TextView) findViewById(R.id.txtWSMinRate);
		m_cTxtNotas = (TextView) findViewById(R.id.txtWSNotas);

		TextView txtWSNameLabel = (TextView) findViewById(R.id.txtWSNameLabel);
		TextView txtWSNotasLabel = (TextView) findViewById(R.id.txtWSNotasLabel);

		// The load runs only when extras exist; if the key is absent, the id defaults to 0.
		// Without extras, no task runs and the views stay empty.
		if (getIntent() != null && getIntent().getExtras() != null) {
			long workoutId =  getIntent().getExtras().getLong("Workout ID", 0);

			(new WorkoutAccessTask(this, workoutId)).execute();
		}
		
		// No queremos mover la gráfica
		m_cHeartRateView.enableMotion(false);
		
		// Permitir el cambiar el nombre del entrenamiento
		m_cTxtName.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				enterNameDialog();				
			}
		});
		txtWSNameLabel.setOnClickListener(new View.OnClickListener() {			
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
		
		
		txtWSNotasLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterNoteDialog();				
			}
		});
		
	}	
	
	@Override
	protected void onDestroy() {
		// Passing null with false clears m_cWorkout and avoids finish(), while closing any
		// progress dialog still on screen along with the activity.
		dismissProgressDialog(null, false);
		super.onDestroy();
	}

	// Finaliza el dialogo de progreso y rellena la interfaz con los datos
	private void dismissProgressDialog(WorkoutData workout, boolean bSaved) {
		// The field is replaced even with null. After a load (bSaved false) the views are
		// refilled; after a save the activity finishes instead of redrawing.
		this.m_cWorkout = workout;
		
		if (m_cWorkout != null && !bSaved) {
			updateUI();
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}	
		
		if (bSaved) {
			finish();
		}
	}

	private void showProgressDialog() {
		// Created once and then reused. ProgressDialog.show already displays it, and the show call
		// below covers later runs of the task. It is indeterminate and cannot be cancelled by the
		// user.
		if (progressDialog == null) {
			String text = getString(R.string.strLoading);
			progressDialog = ProgressDialog.show(this, text, text, true);
			progressDialog.setCancelable(false);
		}

		progressDialog.show();
	}
	
	
	// Rellena toda la interfaz del entrenamiento
	private void updateUI() {
		
		if (m_cWorkout != null) {
			// The duration is treated as seconds and converted to milliseconds. For example, 3725
			// s becomes 3,725,000 ms, which gives 1 h, 125,000 ms / 60,000 = 2 min, and 5,000 ms /
			// 1,000 = 5 s, shown as "01:02:05". Hours above 99 simply print with more digits.
			long duracionMiliseg = m_cWorkout.getDuracion() * 1000;			
			int nHoras = (int)(duracionMiliseg / (60 * 60 * 1000));
			int nMinutos = (int)(duracionMiliseg % (60 * 60 * 1000)) / (60 * 1000);
			int nSegundo = (int)(duracionMiliseg % (60 * 1000)) / (1000);
			
			String strHora = m_cEnteroFormat.format(nHoras);
			String strMinutos = m_cEnteroFormat.format(nMinutos);
			String strSegundos = m_cEnteroFormat.format(nSegundo);
			
			m_cHeartRateView.setWorkout(m_cWorkout);
			
			m_cTxtName.setText(m_cWorkout.getNombre());
			// The start time is read as epoch milliseconds and formatted with the default locale's
			// date-time style.
			m_cTxtDate.setText(DateFormat.getDateTimeInstance().format(new Date(m_cWorkout.getInitTime())));
			m_cTxtDuration.setText(strHora + ":" + strMinutos + ":" + strSegundos);
			m_cTxtCalories.setText(Integer.toString(m_cWorkout.getCalorias()) + " cal");
			m_cTxtAvgHeartRate.setText(Integer.toString(m_cWorkout.getAvgHeartBeat()) + " bpm");
			m_cTxtMaxHeartRate.setText(Integer.toString(m_cWorkout.getMaxHeartBeat()) + " bpm");
			m_cTxtMinHeartRate.setText(Integer.toString(m_cWorkout.getMinHeartBeat()) + " bpm");
			m_cTxtNotas.setText(m_cWorkout.getNotas());
			
			// Forces the graph to redraw with the workout just assigned to it.
			m_cHeartRateView.invalidate();
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// On first creation this runs before the load task finishes, so m_cWorkout is still null
		// and nothing changes; later resumes redraw the loaded workout.
		updateUI();
	}
		
	/**
	 * The input starts from the name currently shown. Accept writes only to the TextView, so the
	 * change is stored only when Save is pressed.
	 */
	private void enterNameDialog() {
		// Entrada de un nuevo nombre o alias para el entrenamiento
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.str_workout_summary_name));

		final EditText input = new EditText(this);
		input.setText(m_cTxtName.getText().toString());
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.str_acept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String strValue = input.getEditableText().toString();
				m_cTxtName.setText(strValue);
			}
		});

		alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	/**
	 * Works the same way as enterNameDialog for the notes. Accept writes only to m_cTxtNotas, and
	 * the notes are persisted on Save.
	 */
	private void enterNoteDialog() {
		// Entrada de las notas del entrenamiento
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.str_workout_summary_notes));

		final EditText input = new EditText(this);
		input.setText(m_cTxtNotas.getText().toString());
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.str_acept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String strValue = input.getEditableText().toString();				
				m_cTxtNotas.setText(strValue);
			}
		});

		alert.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	// Clase para el acceso asíncrono a la base de datos de los entrenamientos
	private class WorkoutAccessTask extends AsyncTask<Void, Void, WorkoutData> {
		
		/**
		 * Each constructor sets only one of workoutId and workout, and that choice selects load or
		 * save mode.
		 */
		private Activity activity;
		private Long workoutId;
		private WorkoutData workout;
		
		/**
		 * Load mode: the primitive id is boxed, so workoutId is non-null even for id 0.
		 */
		public WorkoutAccessTask(Activity activity, Long workoutId) {
		    this.activity = activity;
		    this.workoutId = workoutId;
		}
		
		/**
		 * Save mode: the given workout object is written back and returned unchanged.
		 */
		public WorkoutAccessTask(Activity activity, WorkoutData workout) {
		    this.activity = activity;
		    this.workout = workout;
		}
		

		@Override
		protected WorkoutData doInBackground(Void... params) {           
		    // The order matters only in principle, because both constructors leave the other field
		    // null.
		    if (workoutId != null) {
		    	return loadWorkout();
		    } else if (workout != null) {
		    	return saveWorkout();
		    } else {
		    	return null;
		    }
		}
		
		private WorkoutData loadWorkout() {
			// Cargar un entrenamiento
			DatabaseManager dbManager = DatabaseManager.getInstance(activity);
			WorkoutData tmpWorkout = dbManager.loadWorkoutData(workoutId, true);
			
			// The workout is analysed against the activity list only if it was found. A null
			// result reaches dismissProgressDialog and leaves the views untouched.
			if (tmpWorkout != null) {
				tmpWorkout.analyzeWorkout(dbManager.loadActivities());
			}
			
			return tmpWorkout;
		} 
		
		private WorkoutData saveWorkout() {			
			// Actualizar el entrenamiento
	    	DatabaseManager dbManager = DatabaseManager.getInstance(WorkoutSummaryActivity.this);
			// Only the name and notes are persisted; no other field of the workout is written
			// here.
			dbManager.updateWorkoutName(workout);
			dbManager.updateWorkoutNotas(workout);
			return workout;
		}

		@Override
		protected void onPostExecute(WorkoutData workout) {
		    // Skipped once the activity is finishing. In that case onDestroy has already closed
		    // the dialog, so finishing again or refilling the views is not attempted.
		    if (!isFinishing()) {
		    	// The parameter shadows the field, and this.workout is non-null only in save mode,
		    	// so a completed save closes the screen.
		    	dismissProgressDialog(workout, this.workout != null);		    	
		    }
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so the dialog appears before any
			// database work starts.
			showProgressDialog();
		}
	}
}
