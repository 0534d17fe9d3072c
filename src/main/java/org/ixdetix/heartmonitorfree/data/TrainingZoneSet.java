/*
 * Named, serializable list of TrainingZone entries with its own percent-or-bpm flag.
 * generateRealValues forwards the user's age and heart rates to every zone; it must run before any
 * zone's bpm limits are read. copy builds a new set holding a copy of each zone, so editing the
 * copy's zones leaves the original untouched.
 */
package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Conjunto de zonas de entrenamiento
 */
public class TrainingZoneSet implements Serializable {
	private long m_lId;
	private String m_sNombre;
	private boolean m_bUsePercentages;
	private ArrayList<TrainingZone> m_cZones = new ArrayList<TrainingZone>();
	private boolean m_bSelected = false;

	/** Un conjunto nuevo, sin zonas */
	public TrainingZoneSet() {
		// Defaults to id 0, a fixed English name and percentage limits.
		this(0, "New zone set", true);
	}

	public TrainingZoneSet(long lId, String sNombre, boolean bUsePercentages) {
		m_lId = lId;
		m_sNombre = sNombre;
		m_bUsePercentages = bUsePercentages;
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

	public void setNombre(String sNombre) {
		m_sNombre = sNombre;
	}

	public boolean UsePercentages() {
		return m_bUsePercentages;
	}

	public ArrayList<TrainingZone> getZones() {
		return m_cZones;
	}

	/**
	 * Linear search that returns the first zone with this id, or null if none matches.
	 */
	public TrainingZone getZone(long lId) {
		for (TrainingZone cZone : m_cZones) {
			if (cZone.getId() == lId)
				return cZone;
		}
		return null;
	}

	public void addEntry(TrainingZone cZone) {
		m_cZones.add(cZone);
	}

	public void generateRealValues(int iAge, int iMHR, int iRHR) {
		for (TrainingZone cZone : m_cZones)
			cZone.generateRealValues(iAge, iMHR, iRHR);
	}

	public boolean IsSelected() {
		return m_bSelected;
	}

	public void setSelected(boolean bSelected) {
		m_bSelected = bSelected;
	}

	/**
	 * Selection flags are not carried over: the copied set and its zones start unselected.
	 */
	public TrainingZoneSet copy() {
		TrainingZoneSet cSet = new TrainingZoneSet(m_lId, m_sNombre, m_bUsePercentages);
		for (TrainingZone cZone : m_cZones)
			cSet.addEntry(cZone.copy());
		return cSet;
	}

	@Override
	public String toString() {
		return m_sNombre;
	}
}
