package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

// Cambio de zona en un workout
public class ZoneChange implements Serializable {
	/**
	 * Times are in seconds. A maximum of 0 means no upper limit.
	 */
	public int m_iChangeTime = 0;
	public int m_iMinRate = 0;
	public int m_iMaxRate = 0;
	public int m_iColor = 0;
}
