/*
 * Serializable wrapper that lets a list of activity types travel as one object; the list is stored
 * and returned as given.
 */
package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Lista de actividades disponibles en un entrenamiento
 */
public class ActivitiesList implements Serializable {
	private ArrayList<WorkoutActivityType> m_cActivities;

	public ActivitiesList(ArrayList<WorkoutActivityType> cActivities) {
		m_cActivities = cActivities;
	}

	public ArrayList<WorkoutActivityType> getActivities() {
		return m_cActivities;
	}
}
