package org.ixdetix.heartmonitorfree.activities.fragments;

import androidx.fragment.app.Fragment;

import org.ixdetix.heartmonitorfree.data.WorkoutConfig;

/**
 * Base for workout setup screens. The caller reads the result through getWorkoutConfig without
 * knowing the concrete fragment.
 */
public abstract class WorkoutConfigFragment extends Fragment
{
	/**
	 * Recoge los datos cargados en el fragment y se los pasa al objeto WorkoutConfig que devolvemos
	 */
	public abstract WorkoutConfig getWorkoutConfig();
}
