/*
 * Stand-in for the ANT+ plugin library's device search (com.dsi.ant.plugins.antplus), which is
 * served nowhere on this host: it reports the straps that AntPlusRadio has in range.
 */
package com.dsi.ant.plugins.antplus.pcc;

import java.util.Map;

public class MultiDeviceSearch
{
	public interface SearchCallbacks
	{
		void onDeviceFound(int iDeviceNumber, String sDeviceName);
	}

	private final SearchCallbacks m_cCallbacks;

	/** Starts searching: straps already in range and those that come later are reported. */
	public MultiDeviceSearch(SearchCallbacks cCallbacks)
	{
		m_cCallbacks = cCallbacks;
		synchronized (AntPlusRadio.class)
		{
			AntPlusRadio.m_scSearches.add(this);
			for (Map.Entry<Integer, String> cDevice : AntPlusRadio.devicesInRange().entrySet())
				found(cDevice.getKey(), cDevice.getValue());
		}
	}

	public void close()
	{
		synchronized (AntPlusRadio.class)
		{
			AntPlusRadio.m_scSearches.remove(this);
		}
	}

	void found(int iDeviceNumber, String sName)
	{
		m_cCallbacks.onDeviceFound(iDeviceNumber, sName);
	}
}
