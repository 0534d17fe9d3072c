package org.ixdetix.heartmonitorfree.coms;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayDeque;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;

/**
 * Conexion con un sensor de ritmo cardiaco. Cada tipo de sensor recibe y descodifica
 * sus mensajes y entrega aqui cada lectura.
 */
public abstract class SensorManager
{
	// Una lectura mas antigua ya no es actual
	private static final long MAX_DATA_AGE 	= 3000;
	// Los latidos de un SensorDataSet son los recibidos en este periodo
	private static final long BEATS_PERIOD 	= 1000;

	protected Context			m_cContext			= null;
	protected String			m_sDeviceAddress	= null;
	protected String			m_sDeviceName		= null;
	private String				m_sDeviceType		= null;
	private SensorState			m_eState			= SensorState.DISCONNECTED;
	private Integer				m_cHeartRate		= null;
	private Integer				m_cCadence			= null;
	private Integer				m_cBatteryLevel		= null;
	private long				m_lLastReadingTs	= 0;
	private ArrayDeque<long[]>	m_cBeats			= new ArrayDeque<long[]>();

	protected SensorManager(Context cContext, int iSensorType, String sDeviceAddress, String sDeviceName)
	{
		m_cContext			= cContext;
		m_sDeviceAddress	= sDeviceAddress;
		m_sDeviceName		= sDeviceName;
		m_sDeviceType		= cContext.getResources().getStringArray(R.array.sensor_type_options)[iSensorType];
	}

	public abstract void connect();

	public abstract void disconnect();

	/**
	 * Estado del sensor: enviando mientras llegan lecturas actuales
	 */
	public synchronized SensorState getSensorState()
	{
		if ( ( m_eState == SensorState.CONNECTED ) && hasFreshReading() )
			return SensorState.SENDING;
		return m_eState;
	}

	/**
	 * Ultima lectura del sensor, o null si no hay ninguna actual
	 */
	public synchronized SensorDataSet getSensorDataSet()
	{
		if ( ( m_eState != SensorState.CONNECTED ) || !hasFreshReading() )
			return null;

		long lNow 	= SystemClock.elapsedRealtime();
		int iBeats 	= 0;
		for ( long[] aBeats : m_cBeats )
		{
			if ( lNow - aBeats[0] < BEATS_PERIOD )
				iBeats += aBeats[1];
		}

		return new SensorDataSet(m_cHeartRate, iBeats, m_cCadence, m_cBatteryLevel,
				m_sDeviceName, m_sDeviceType, m_sDeviceAddress);
	}

	protected synchronized void setSensorState(SensorState eState)
	{
		m_eState = eState;
	}

	protected synchronized void setBatteryLevel(Integer cBatteryLevel)
	{
		m_cBatteryLevel = cBatteryLevel;
	}

	/**
	 * Nueva lectura del sensor con los latidos contados desde la anterior
	 */
	protected synchronized void addReading(Integer cHeartRate, int iBeats, Integer cCadence)
	{
		long lNow = SystemClock.elapsedRealtime();
		while ( !m_cBeats.isEmpty() && ( lNow - m_cBeats.peekFirst()[0] >= BEATS_PERIOD ) )
			m_cBeats.pollFirst();
		m_cBeats.addLast(new long[] { lNow, iBeats });

		m_cHeartRate 		= cHeartRate;
		m_cCadence 			= cCadence;
		m_lLastReadingTs 	= lNow;
	}

	private boolean hasFreshReading()
	{
		return ( m_lLastReadingTs != 0 ) && ( ( SystemClock.elapsedRealtime() - m_lLastReadingTs ) <= MAX_DATA_AGE );
	}
}
