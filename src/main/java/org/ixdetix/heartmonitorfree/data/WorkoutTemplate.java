/*
 * Serializable pair of an id and a name. toString returns the name, so the object displays as its
 * name wherever its string form is used.
 */
package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

public class WorkoutTemplate implements Serializable {
	private long m_lId;
	private String m_sNombre;
	
	public WorkoutTemplate() {
		m_lId = 0;
		m_sNombre = "";
	}
	
	public WorkoutTemplate(long lId, String sNombre) {
		m_lId = lId;
		m_sNombre = sNombre;
	}
	
	public long getId() {
		return m_lId;
	}
	
	public void setId(long lId) {
		m_lId = lId;
	}
	
	public String getNombre() {
		return m_sNombre;
	}
	
	public void debugPrint() {
		System.out.println("ID: " + m_lId);
		System.out.println("Nombre: " + m_sNombre);
	}
	
	@Override
	public String toString() {
		return m_sNombre;
	}

	/**
	 * Builds a new instance: the id is copied by value, and new String creates a separate string
	 * object with the same characters.
	 */
	public WorkoutTemplate copy() {
		return new WorkoutTemplate(m_lId, new String(m_sNombre));
	}
}
