/*
 * Finds Bluetooth Smart sensors whose advertisements carry the Heart Rate Service UUID, using the
 * LE scanner in place of classic discovery. It inherits the list, permission handling and saving
 * of the chosen device from the parent screen.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.coms.BluetoothSmartSensorManager;

/**
 * Busqueda de sensores Bluetooth Smart que anuncian el Heart Rate Service
 */
public class BluetoothSmartScanDevicesActivity extends BluetoothScanDevicesActivity
{
	/**
	 * Kept so stopScan can stop the same scanner that was started with m_cScanCallback.
	 */
	private BluetoothLeScanner m_cScanner = null;

	private final ScanCallback m_cScanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			// Scan results repeat for each advertisement received; addDevice keeps one row per
			// device.
			addDevice(result.getDevice());
		}
	};

	public BluetoothSmartScanDevicesActivity()
	{
		// Sensor type 3: title index and the value saved for the chosen device.
		m_iSensorType = 3;
	}

	@Override
	protected void startScan()
	{
		if ( m_cBluetoothAdapter != null )
			m_cScanner = m_cBluetoothAdapter.getBluetoothLeScanner();
		// Without an adapter, or with Bluetooth off, there is no scanner, so the method returns
		// before setting m_bScanning.
		if ( m_cScanner == null )
			return;

		ArrayList<ScanFilter> aFilters = new ArrayList<ScanFilter>();
		// The filter keeps only devices that advertise the Heart Rate Service, the same UUID
		// BluetoothSmartSensorManager uses after connecting.
		aFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothSmartSensorManager.HEART_RATE_SERVICE)).build());
		m_bScanning = true;
		m_cScanner.startScan(aFilters, new ScanSettings.Builder().build(), m_cScanCallback);
	}

	@Override
	protected void stopScan()
	{
		m_cScanner.stopScan(m_cScanCallback);
	}
}
