/*
 * Lists ANT+ heart rate straps through the ANT plugin's multi-device search and reuses the parent
 * screen's list, selection and saving. Each found device's ANT device number becomes its saved
 * address as a decimal string.
 */
package org.ixdetix.heartmonitorfree.activities;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;

/**
 * Busqueda de bandas ANT+; su direccion es el numero de dispositivo ANT
 */
public class AntPlusScanDevicesActivity extends BluetoothScanDevicesActivity
{
	/**
	 * Set in startScan and closed in stopScan; the parent calls stopScan only when m_bScanning is
	 * true.
	 */
	private MultiDeviceSearch m_cSearch = null;

	public AntPlusScanDevicesActivity()
	{
		// Sensor type 2 is the index into sensor_type_options for the title, and the value saved
		// as the sensor type on selection.
		m_iSensorType = 2;
	}

	@Override
	protected String[] getPermissions()
	{
		// No runtime permissions are needed, so the parent's permission check passes and the
		// search starts straight from onCreate.
		return new String[0];
	}

	@Override
	protected void startScan()
	{
		m_bScanning = true;
		m_cSearch = new MultiDeviceSearch(new MultiDeviceSearch.SearchCallbacks()
		{
			@Override
			public void onDeviceFound(final int iDeviceNumber, final String sDeviceName)
			{
				// The search callback runs off the UI thread, while the list adapter must be
				// changed on it.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The device number becomes the ID string; for example, device 12345 is
						// saved as "12345", which AntPlusSensorManager later parses back with
						// Integer.parseInt.
						addDevice(sDeviceName, Integer.toString(iDeviceNumber));
					}
				});
			}
		});
	}

	@Override
	protected void stopScan()
	{
		m_cSearch.close();
	}
}
