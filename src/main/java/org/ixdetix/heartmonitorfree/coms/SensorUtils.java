/*
 * Maps a sensor state to its localized display text; a null state means no sensor is configured.
 */
package org.ixdetix.heartmonitorfree.coms;

import android.content.Context;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;

public class SensorUtils
{
	/**
	 * Texto del estado del sensor; sin estado no hay sensor configurado
	 */
	public static String getStateAsString(SensorState eState, Context cContext)
	{
		if ( eState == null )
			return cContext.getString(R.string.sensor_state_none);

		switch ( eState )
		{
			case CONNECTING:
				return cContext.getString(R.string.sensor_state_connecting);
			case CONNECTED:
				return cContext.getString(R.string.sensor_state_connected);
			case SENDING:
				return cContext.getString(R.string.sensor_state_sending);
			// DISCONNECTED, and any other state not listed above, falls to this branch.
			default:
				return cContext.getString(R.string.sensor_state_disconnected);
		}
	}
}
