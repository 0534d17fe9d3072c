package org.ixdetix.heartmonitorfree.data;

// Cambio de zona en un workout
public class ZoneChange {
	public int m_iChangeTime = 0;
	public int m_iMinRate = 0;
	public int m_iMaxRate = 0;
	public int m_iColor = 0;
}
