/*
 * Serializable value for one workout activity: id, display name and icon resource id. copy returns
 * a new instance with the same three fields. toString returns the name, so the activity shows by
 * name wherever it is converted to text.
 */
package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

/**
 * Tipo de actividad de un entrenamiento (correr, bicicleta...)
 */
public class WorkoutActivityType implements Serializable {
	private long m_lId;
	private String m_sNombre;
	private int m_iIconResource;

	public WorkoutActivityType(long lId, String sNombre, int iIconResource) {
		m_lId = lId;
		m_sNombre = sNombre;
		m_iIconResource = iIconResource;
	}

	public long getId() {
		return m_lId;
	}

	public String getNombre() {
		return m_sNombre;
	}

	public int getIconResource() {
		return m_iIconResource;
	}

	public WorkoutActivityType copy() {
		return new WorkoutActivityType(m_lId, m_sNombre, m_iIconResource);
	}

	@Override
	public String toString() {
		return m_sNombre;
	}
}
