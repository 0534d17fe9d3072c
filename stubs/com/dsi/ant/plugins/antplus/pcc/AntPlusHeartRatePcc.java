/*
 * Stand-in for the ANT+ plugin library's heart-rate channel (com.dsi.ant.plugins.antplus), which
 * is served nowhere on this host: a channel to one strap of AntPlusRadio, searching until the
 * strap is in range, then tracking it and passing on its heart-rate data.
 */
package com.dsi.ant.plugins.antplus.pcc;

public class AntPlusHeartRatePcc
{
	public enum DeviceState { TRACKING, DEAD }

	public interface IDeviceStateChangeReceiver
	{
		void onDeviceStateChange(DeviceState eNewState);
	}

	public interface IHeartRateDataReceiver
	{
		void onNewHeartRateData(int iComputedHeartRate, long lHeartBeatCount);
	}

	private final int m_iDeviceNumber;
	private final IDeviceStateChangeReceiver m_cStateReceiver;
	private IHeartRateDataReceiver m_cDataReceiver = null;
	private DeviceState m_eState = null;

	private AntPlusHeartRatePcc(int iDeviceNumber, IDeviceStateChangeReceiver cStateReceiver)
	{
		m_iDeviceNumber = iDeviceNumber;
		m_cStateReceiver = cStateReceiver;
	}

	/** Opens a channel to the strap with this device number; its state changes go to the receiver. */
	public static AntPlusHeartRatePcc requestAccess(int iDeviceNumber, IDeviceStateChangeReceiver cStateReceiver)
	{
		AntPlusHeartRatePcc cChannel = new AntPlusHeartRatePcc(iDeviceNumber, cStateReceiver);
		synchronized (AntPlusRadio.class)
		{
			AntPlusRadio.m_scChannels.add(cChannel);
			if (AntPlusRadio.devicesInRange().containsKey(iDeviceNumber))
				cChannel.stateChanged(DeviceState.TRACKING);
		}
		return cChannel;
	}

	public void subscribeHeartRateDataEvent(IHeartRateDataReceiver cReceiver)
	{
		m_cDataReceiver = cReceiver;
	}

	/** Closes the channel (or stops its search). */
	public void releaseAccess()
	{
		synchronized (AntPlusRadio.class)
		{
			AntPlusRadio.m_scChannels.remove(this);
		}
	}

	int getDeviceNumber()
	{
		return m_iDeviceNumber;
	}

	void stateChanged(DeviceState eState)
	{
		if (eState == m_eState)
			return;
		m_eState = eState;
		m_cStateReceiver.onDeviceStateChange(eState);
	}

	void heartRateData(int iComputedHeartRate, long lHeartBeatCount)
	{
		if (m_cDataReceiver != null)
			m_cDataReceiver.onNewHeartRateData(iComputedHeartRate, lHeartBeatCount);
	}
}
