/*
 * Stand-in for the ANT+ radio and its Android plugin service (the ANT+ plugin library,
 * com.dsi.ant.plugins.antplus), which are served nowhere on this host. Runs and tests put
 * heart-rate straps in range and send their data here; searches and open channels of the app
 * (MultiDeviceSearch, AntPlusHeartRatePcc) receive them.
 */
package com.dsi.ant.plugins.antplus.pcc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AntPlusRadio
{
	private static final Map<Integer, String> m_scDevices = new LinkedHashMap<Integer, String>();
	static final ArrayList<MultiDeviceSearch> m_scSearches = new ArrayList<MultiDeviceSearch>();
	static final ArrayList<AntPlusHeartRatePcc> m_scChannels = new ArrayList<AntPlusHeartRatePcc>();

	/** A strap with this device number starts broadcasting. */
	public static synchronized void deviceInRange(int iDeviceNumber, String sName)
	{
		m_scDevices.put(iDeviceNumber, sName);
		for (MultiDeviceSearch cSearch : new ArrayList<MultiDeviceSearch>(m_scSearches))
			cSearch.found(iDeviceNumber, sName);
		for (AntPlusHeartRatePcc cChannel : new ArrayList<AntPlusHeartRatePcc>(m_scChannels))
			if (cChannel.getDeviceNumber() == iDeviceNumber)
				cChannel.stateChanged(AntPlusHeartRatePcc.DeviceState.TRACKING);
	}

	/** The strap stops broadcasting: its open channels are lost. */
	public static synchronized void deviceOutOfRange(int iDeviceNumber)
	{
		m_scDevices.remove(iDeviceNumber);
		for (AntPlusHeartRatePcc cChannel : new ArrayList<AntPlusHeartRatePcc>(m_scChannels))
			if (cChannel.getDeviceNumber() == iDeviceNumber)
			{
				m_scChannels.remove(cChannel);
				cChannel.stateChanged(AntPlusHeartRatePcc.DeviceState.DEAD);
			}
	}

	/** A heart-rate data page from the strap: computed rate and cumulative beat count. */
	public static synchronized void sendHeartRate(int iDeviceNumber, int iComputedHeartRate, long lHeartBeatCount)
	{
		if (!m_scDevices.containsKey(iDeviceNumber))
			return;
		for (AntPlusHeartRatePcc cChannel : new ArrayList<AntPlusHeartRatePcc>(m_scChannels))
			if (cChannel.getDeviceNumber() == iDeviceNumber)
				cChannel.heartRateData(iComputedHeartRate, lHeartBeatCount);
	}

	static synchronized Map<Integer, String> devicesInRange()
	{
		return new LinkedHashMap<Integer, String>(m_scDevices);
	}
}
