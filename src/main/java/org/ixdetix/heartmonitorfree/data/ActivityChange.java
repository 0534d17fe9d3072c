package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

// Cambio de actividad en un workout
public class ActivityChange implements Serializable {
	/**
	 * Serializable: renaming or retyping these fields changes the serialized form.
	 */
	public int m_iChangeTime = 0;
	public int m_iActivity = 0;
}
