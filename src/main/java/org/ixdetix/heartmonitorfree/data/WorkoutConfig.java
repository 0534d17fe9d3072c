/*
 * Serializable settings chosen before a workout starts: the duration in minutes, where 0 means no
 * limit, the zone set, and the starting zone and activity. Every field starts as 0 or null, and
 * each setter stores its argument as given.
 */
package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

/**
 * Configuracion de un entrenamiento: duracion (minutos, 0 = sin limite),
 * zonas, zona y actividad iniciales
 */
public class WorkoutConfig implements Serializable {
	private int m_iDuracion = 0;
	private TrainingZoneSet m_cTrainingZonesSet = null;
	private TrainingZone m_cInicialZone = null;
	private WorkoutActivityType m_cInicialActivity = null;

	public int getDuracion() {
		return m_iDuracion;
	}

	public void setDuracion(int iDuracion) {
		m_iDuracion = iDuracion;
	}

	public TrainingZoneSet getTrainingZonesSet() {
		return m_cTrainingZonesSet;
	}

	public void setTrainingZonesSet(TrainingZoneSet cSet) {
		m_cTrainingZonesSet = cSet;
	}

	public TrainingZone getInicialZone() {
		return m_cInicialZone;
	}

	public void setInicialZone(TrainingZone cZone) {
		m_cInicialZone = cZone;
	}

	public WorkoutActivityType getInicialActivity() {
		return m_cInicialActivity;
	}

	public void setInicialActivity(WorkoutActivityType cActivity) {
		m_cInicialActivity = cActivity;
	}
}
