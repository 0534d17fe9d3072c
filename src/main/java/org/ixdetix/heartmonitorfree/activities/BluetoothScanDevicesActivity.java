/*
 * Lists classic Bluetooth devices, bonded ones first and then those found by discovery, and saves
 * the one picked as the heart rate sensor. onCreate builds the list and checks permissions, and it
 * either starts the scan or asks for permission and starts it in the permission callback.
 * startScan, stopScan, getPermissions and the sensor type are the points subclasses override for
 * Bluetooth Smart and ANT+. addDevice is the single entry point to the list and skips devices it
 * already holds.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.adapters.DeviceAdapter;
import org.ixdetix.heartmonitorfree.data.SensorDevice;

/**
 * Busqueda de bandas Bluetooth clasicas (las emparejadas y las que se descubren).
 * Al elegir una se guardan tipo, direccion y nombre del sensor.
 * Las busquedas Bluetooth Smart y ANT+ heredan de esta pantalla.
 */
public class BluetoothScanDevicesActivity extends AppCompatActivity
{
	/**
	 * Subclasses overwrite this in their constructors, before onCreate reads it for the title and
	 * before it is saved.
	 */
	protected int					m_iSensorType		= 1;
	protected BluetoothAdapter		m_cBluetoothAdapter	= null;
	/**
	 * Set only when a scan has really started, so onDestroy stops only a scan that is running.
	 */
	protected boolean				m_bScanning			= false;
	private DeviceAdapter			m_cDeviceAdapter	= null;

	/**
	 * Called for each ACTION_FOUND broadcast while discovery runs; the same device may be reported
	 * again and is deduplicated in addDevice.
	 */
	private final BroadcastReceiver m_cFoundReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_devices);
		// The sensor type doubles as an index into the sensor_type_options array, so that array
		// must have an entry for each type used (1, 2 and 3).
		setTitle(getResources().getStringArray(R.array.sensor_type_options)[m_iSensorType]);

		m_cDeviceAdapter = new DeviceAdapter(this, R.layout.row_sensor_device, new ArrayList<SensorDevice>());
		ListView lstDevices = (ListView) findViewById(R.id.lstDevices);
		lstDevices.setAdapter(m_cDeviceAdapter);
		lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int iPos, long id)
			{
				SensorDevice cDevice = m_cDeviceAdapter.getItem(iPos);
				// The settings are stored as strings, the type included, under the keys read from
				// resources; commit writes synchronously before the screen closes.
				SharedPreferences.Editor editor = getSharedPreferences("Preferencias", MODE_PRIVATE).edit();
				editor.putString(getString(R.string.key_settings_sensor_type), Integer.toString(m_iSensorType));
				editor.putString(getString(R.string.key_settings_sensor_address), cDevice.getDeviceID());
				editor.putString(getString(R.string.key_settings_sensor_name), cDevice.getDeviceName());
				editor.commit();
				finish();
			}
		});

		m_cBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With permissions already held the scan starts at once; otherwise it waits for
		// onRequestPermissionsResult.
		if ( hasPermissions() )
			startScan();
		else
			ActivityCompat.requestPermissions(this, getPermissions(), 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Checks the permissions again instead of reading grantResults or requestCode; if any is
		// still denied, nothing starts and the list stays empty.
		if ( hasPermissions() )
			startScan();
	}

	@Override
	protected void onDestroy()
	{
		// Without this guard, unregisterReceiver would be called for a receiver that was never
		// registered when no scan started.
		if ( m_bScanning )
			stopScan();
		super.onDestroy();
	}

	/**
	 * Permisos que necesita la busqueda
	 */
	protected String[] getPermissions()
	{
		// From Android 12 (API S) scanning needs the Bluetooth scan and connect permissions; older
		// versions need fine location instead.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
			return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
		return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
	}

	private boolean hasPermissions()
	{
		for ( String sPermission : getPermissions() )
		{
			if ( ContextCompat.checkSelfPermission(this, sPermission) != PackageManager.PERMISSION_GRANTED )
				return false;
		}
		return true;
	}

	protected void startScan()
	{
		// A device without Bluetooth has no default adapter; the scan is skipped and m_bScanning
		// stays false, so onDestroy does not try to stop it.
		if ( m_cBluetoothAdapter == null )
			return;

		for ( BluetoothDevice cDevice : m_cBluetoothAdapter.getBondedDevices() )
			addDevice(cDevice);

		// The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
		// missed.
		registerReceiver(m_cFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		m_bScanning = true;
		m_cBluetoothAdapter.startDiscovery();
	}

	protected void stopScan()
	{
		m_cBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(m_cFoundReceiver);
	}

	protected void addDevice(BluetoothDevice cDevice)
	{
		addDevice(cDevice.getName(), cDevice.getAddress());
	}

	/**
	 * Builds a SensorDevice and adds it only when the adapter's contains does not find an equal
	 * one, so repeated reports of a device show one row.
	 */
	protected void addDevice(String sName, String sID)
	{
		SensorDevice cDevice = new SensorDevice(sName, sID);
		if ( !m_cDeviceAdapter.contains(cDevice) )
			m_cDeviceAdapter.add(cDevice);
	}
}
