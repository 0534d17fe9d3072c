/*
 * Home screen that shows the free workout configuration fragment and links to the workout,
 * workouts list, settings and sensor info screens. Starting a workout sends the fragment's current
 * configuration and the activities loaded from the database to WorkoutActivity. onRestart and
 * onStart together rebuild the fragment whenever the screen comes back from another one, so
 * settings changed elsewhere are read again.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.ixdetix.heartmonitorfree.activities.fragments.FreeWorkoutConfigFragment;
import org.ixdetix.heartmonitorfree.activities.fragments.WorkoutConfigFragment;
import org.ixdetix.heartmonitorfree.activities.preferences.SettingsActivity;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.data.ActivitiesList;

/**
 * Pantalla inicial: configuracion del entrenamiento libre y acceso al resto de la aplicacion
 */
public class MainActivity extends AppCompatActivity
{
	// Version gratuita: nada la cambia
	public static boolean m_sbIsPremium = false;

	/**
	 * Always the fragment currently in lytWorkoutConfig, whether created here, restored or
	 * replaced in onStart.
	 */
	private WorkoutConfigFragment m_cConfigFragment = null;
	/**
	 * Set only in onRestart, so the fragment is rebuilt when coming back from another screen and
	 * not on the first start.
	 */
	private boolean m_bReloadConfig = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// On recreation the fragment manager has already restored the fragment, so adding another
		// one would stack two of them; the existing one is looked up instead.
		if (savedInstanceState == null)
		{
			m_cConfigFragment = new FreeWorkoutConfigFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.lytWorkoutConfig, m_cConfigFragment).commit();
		}
		else
		{
			m_cConfigFragment = (WorkoutConfigFragment) getSupportFragmentManager().findFragmentById(R.id.lytWorkoutConfig);
		}

		findViewById(R.id.btnStartWorkout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent cIntent = new Intent(MainActivity.this, WorkoutActivity.class);
				// The configuration is read when the button is pressed, so it reflects the
				// fragment's current state.
				cIntent.putExtra("Workout Config", m_cConfigFragment.getWorkoutConfig());
				// Activities are loaded from the database on each press and wrapped in
				// ActivitiesList to travel as a single extra.
				cIntent.putExtra("Activities", new ActivitiesList(DatabaseManager.getInstance(MainActivity.this).loadActivities()));
				startActivity(cIntent);
			}
		});
		openOnClick(R.id.btnWorkouts, WorkoutsListActivity.class);
		openOnClick(R.id.btnSettings, SettingsActivity.class);
		openOnClick(R.id.btnSensorInfo, SensorInfoActivity.class);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		m_bReloadConfig = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (m_bReloadConfig)
		{
			// Los conjuntos de zonas pueden haber cambiado en los ajustes: la configuracion se lee de nuevo
			m_bReloadConfig = false;
			m_cConfigFragment = new FreeWorkoutConfigFragment();
			// replace removes the old fragment, so only the new one with freshly read settings is
			// left.
			getSupportFragmentManager().beginTransaction().replace(R.id.lytWorkoutConfig, m_cConfigFragment).commit();
		}
	}

	/**
	 * Binds a button to starting a given activity with no extras.
	 */
	private void openOnClick(int iButtonId, final Class<?> cActivity)
	{
		findViewById(iButtonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, cActivity));
			}
		});
	}
}
