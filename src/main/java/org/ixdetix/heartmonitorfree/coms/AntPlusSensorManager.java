/*
 * Connects to an ANT+ heart rate strap through the ANT plugin and turns its data events into
 * readings for the parent manager. The saved device address is parsed as the ANT device number.
 * Device state changes become CONNECTED or DISCONNECTED, and each data event adds a reading with
 * the heart rate and the number of beats since the previous event.
 */
package org.ixdetix.heartmonitorfree.coms;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc.DeviceState;

import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;

/**
 * Banda ANT+ de ritmo cardiaco; la direccion guardada es su numero de dispositivo ANT
 */
public class AntPlusSensorManager extends SensorManager
{
	private AntPlusHeartRatePcc	m_cPcc				= null;
	/**
	 * -1 means no beat count seen yet; the first event only records the count.
	 */
	private long				m_lLastBeatCount	= -1;

	public AntPlusSensorManager(Context cContext, String sDeviceAddress, String sDeviceName)
	{
		// Sensor type 2, the same value the ANT+ scan screen saves.
		super(cContext, 2, sDeviceAddress, sDeviceName);
	}

	@Override
	public void connect()
	{
		setSensorState(SensorState.CONNECTING);
		try
		{
			// An address that is not a decimal number throws NumberFormatException before any
			// request, and the sensor is marked DISCONNECTED.
			m_cPcc = AntPlusHeartRatePcc.requestAccess(Integer.parseInt(m_sDeviceAddress), new AntPlusHeartRatePcc.IDeviceStateChangeReceiver()
			{
				@Override
				public void onDeviceStateChange(DeviceState eNewState)
				{
					// Only TRACKING counts as connected; every other plugin state is shown as
					// DISCONNECTED.
					setSensorState(( eNewState == DeviceState.TRACKING ) ? SensorState.CONNECTED : SensorState.DISCONNECTED);
				}
			});
			m_cPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver()
			{
				@Override
				public void onNewHeartRateData(int iComputedHeartRate, long lHeartBeatCount)
				{
					// Cuenta de latidos acumulada por la banda
					int iBeats = ( m_lLastBeatCount < 0 ) ? 0 : (int) ( lHeartBeatCount - m_lLastBeatCount );
					m_lLastBeatCount = lHeartBeatCount;
					addReading(iComputedHeartRate, iBeats, null);
				}
			});
		}
		catch ( NumberFormatException e )
		{
			setSensorState(SensorState.DISCONNECTED);
		}
	}

	@Override
	public void disconnect()
	{
		// m_cPcc stays null when the address failed to parse, so there is nothing to release.
		if ( m_cPcc != null )
			m_cPcc.releaseAccess();
		setSensorState(SensorState.DISCONNECTED);
	}
}
