/*
 * Describes a device found while searching for sensors. Two instances are equal when their IDs
 * match, whatever their names, so hash-based collections hold each ID once.
 */
package org.ixdetix.heartmonitorfree.data;

/**
 * Sensor encontrado en una busqueda de dispositivos
 */
public class SensorDevice {
	private String m_sDeviceName;
	private String m_sDeviceID;

	public SensorDevice(String sDeviceName, String sDeviceID) {
		m_sDeviceName = sDeviceName;
		m_sDeviceID = sDeviceID;
	}

	public String getDeviceName() {
		return m_sDeviceName;
	}

	public String getDeviceID() {
		return m_sDeviceID;
	}

	@Override
	public boolean equals(Object cOther) {
		return (cOther instanceof SensorDevice) && m_sDeviceID.equals(((SensorDevice) cOther).m_sDeviceID);
	}

	@Override
	public int hashCode() {
		return m_sDeviceID.hashCode();
	}
}
