/*
 * Immutable snapshot of one heart-rate reading that SensorManager.getSensorDataSet builds from its
 * latest state. Being Serializable, it can be passed between components as one object. Its fields
 * are set only in the constructor. A null Integer means the sensor supplied no value of that kind,
 * while the beat count defaults to zero.
 */
package org.ixdetix.heartmonitorfree.coms;

import java.io.Serializable;

/**
 * Lectura del sensor de ritmo cardiaco que el servicio envia cada segundo
 */
public class SensorDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * SENDING is never stored by SensorManager; getSensorState reports it in place of CONNECTED
	 * while the latest reading is at most 3 seconds old.
	 */
	public enum SensorState
	{
		CONNECTING,
		CONNECTED,
		SENDING,
		DISCONNECTED
	}

	private Integer	m_cHeartRate		= null;
	/**
	 * Sum of the beats reported within the last second, as counted by getSensorDataSet.
	 */
	private int		m_iHeartBeatCount	= 0;
	private Integer	m_cCadence			= null;
	private Integer	m_cBatteryLevel		= null;
	private String	m_sDeviceName		= null;
	private String	m_sDeviceType		= null;
	private String	m_sDeviceAddress	= null;

	public SensorDataSet(Integer cHeartRate, int iHeartBeatCount, Integer cCadence, Integer cBatteryLevel,
			String sDeviceName, String sDeviceType, String sDeviceAddress)
	{
		m_cHeartRate		= cHeartRate;
		m_iHeartBeatCount	= iHeartBeatCount;
		m_cCadence			= cCadence;
		m_cBatteryLevel		= cBatteryLevel;
		m_sDeviceName		= sDeviceName;
		m_sDeviceType		= sDeviceType;
		m_sDeviceAddress	= sDeviceAddress;
	}

	public Integer getHeartRate()
	{
		return m_cHeartRate;
	}

	/**
	 * Latidos recibidos en el ultimo segundo
	 */
	public int getHeartBeatCount()
	{
		return m_iHeartBeatCount;
	}

	public Integer getCadence()
	{
		return m_cCadence;
	}

	public Integer getBatteryLevel()
	{
		return m_cBatteryLevel;
	}

	public String getDeviceName()
	{
		return m_sDeviceName;
	}

	public String getDeviceType()
	{
		return m_sDeviceType;
	}

	public String getDeviceAddress()
	{
		return m_sDeviceAddress;
	}
}
