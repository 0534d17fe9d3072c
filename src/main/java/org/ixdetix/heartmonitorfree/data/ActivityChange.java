package org.ixdetix.heartmonitorfree.data;

// Cambio de actividad en un workout
public class ActivityChange {
	public int m_iChangeTime = 0;
	public int m_iActivity = 0;
}
