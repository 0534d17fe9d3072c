/*
 * A preference dialog that lists nearby Bluetooth devices and saves the chosen one's address and
 * name in the "Preferencias" shared preferences. When the dialog view is built, it searches in one
 * of two ways. Classic discovery reports devices through a broadcast receiver. A Low Energy scan
 * reports them through a callback that posts to a Handler. The LE path is used only when the
 * stored sensor type is "3" and the device reports LE support. Both paths add each device once to
 * the same list adapter, and closing the dialog stops whichever search was started.
 */
package org.ixdetix.heartmonitorfree.dialogos;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.adapters.DeviceListAdapter;
import org.ixdetix.heartmonitorfree.coms.SensorManagerFactory;

public class DialogDeviceSelect extends DialogPreference
{
	/**
	 * Length of an LE scan in milliseconds before the queued stop runs.
	 */
	private static final long SCAN_PERIOD = 10000;
	private DeviceListAdapter m_cDeviceListAdapter = null;
	private BluetoothAdapter m_cBluetoothAdapter = null;
	/**
	 * m_bScanning is shared by classic discovery, the LE scan and the delayed LE stop.
	 */
	private boolean m_bUseBluetoothSmart = false, m_bBluetoothSmartSupported = false, m_bScanning = false;
	private View m_cDialogView = null;
	private Handler m_cHandler = null;
	private final BroadcastReceiver m_cSearchDeviceReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action))
			{
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // The contains check keeps a device that is reported more than once from being
	            // listed twice.
	            if(!m_cDeviceListAdapter.contains(device))
	            {
	            	m_cDeviceListAdapter.add(device);
	            	m_cDeviceListAdapter.notifyDataSetChanged();
	            }
		    }
			else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// Discovery ending only clears the flag and the spinner; the receiver stays
				// registered until onDialogClosed.
				m_bScanning = false;
				((Activity)m_cDialogView.getContext()).setProgressBarIndeterminateVisibility(false);
			}
		}
	};
	private BluetoothAdapter.LeScanCallback m_cLeScanCallback = null;
		
	public DialogDeviceSelect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Clearing both button texts removes the OK and Cancel buttons, so the dialog closes
		// through a list pick or a plain dismissal.
		this.setNegativeButtonText(null);
		this.setPositiveButtonText(null);
		m_bBluetoothSmartSupported = (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
		SensorManagerFactory.releaseSystemSensorManager();
		m_cBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Must run after m_bBluetoothSmartSupported is set, because the callback is built only
		// when LE is supported.
		setDiscoveryLeDeviceCallback();
	}

	@Override
	protected View onCreateDialogView()
	{
		// onLeScan posts to this Handler, so it has to exist before scanLeDevice starts a scan.
		m_cHandler = new Handler();
		SharedPreferences preferencias_usuario = this.getContext().getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
		// With the default "0", a missing key never selects LE.
		if(preferencias_usuario.getString(getContext().getString(R.string.key_settings_sensor_type), "0").equals("3"))
		{
			if(m_bBluetoothSmartSupported) m_bUseBluetoothSmart = true;
		}
		
		m_cDialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.select_device_dialog, null);
		
		ArrayList<BluetoothDevice> items = new ArrayList<BluetoothDevice>();
		m_cDeviceListAdapter = new DeviceListAdapter(this.getContext(), R.id.listBluetoothDevices, items);
		// Without a Bluetooth adapter the list stays empty and no click listener is installed.
		if(m_cBluetoothAdapter != null)
		{
			((Activity)m_cDialogView.getContext()).setProgressBarIndeterminateVisibility(true);
			
			if(!m_bUseBluetoothSmart)
			{
				IntentFilter intentFilter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				IntentFilter intentFilter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				// One receiver handles both actions, so onDialogClosed needs only one unregister
				// call.
				this.getContext().registerReceiver(m_cSearchDeviceReceiver, intentFilter1);
				this.getContext().registerReceiver(m_cSearchDeviceReceiver, intentFilter2);
				m_bScanning = true;
				m_cBluetoothAdapter.startDiscovery();
			}
			else scanLeDevice(true);
			
	        // Setup the ListView
			ListView device_list = (ListView)m_cDialogView.findViewById(R.id.listBluetoothDevices);
	        device_list.setAdapter(m_cDeviceListAdapter);
	        device_list.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
					SharedPreferences.Editor editor = getContext().getSharedPreferences("Preferencias",Context.MODE_PRIVATE).edit();
					editor.putString(getContext().getString(R.string.key_settings_sensor_address), device.getAddress());
					editor.putString(getContext().getString(R.string.key_settings_sensor_name), device.getName());
					// commit writes synchronously, so the address and name are stored before the
					// dialog is dismissed.
					editor.commit();

					DialogDeviceSelect.this.getDialog().dismiss();
				}
	        });
		}
		
		return m_cDialogView;
	}

	private void setDiscoveryLeDeviceCallback()
	{
		// Without LE support m_cLeScanCallback stays null; scanLeDevice returns early in that
		// case, so the null callback is never used.
		if(!m_bBluetoothSmartSupported) return;
		
		m_cLeScanCallback = new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
			{
				// Results are handed to m_cHandler, so the adapter is changed only on that
				// Handler's thread.
				m_cHandler.post(new Runnable(){
					@Override
					public void run()
					{
						if(!m_cDeviceListAdapter.contains(device))
			            {
			            	m_cDeviceListAdapter.add(device);
			            	m_cDeviceListAdapter.notifyDataSetChanged();
			            }
					}
				});
			}
		};
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable)
	{
		if(!m_bBluetoothSmartSupported) return;
		
		// Disabling, or enabling while a scan already runs, both just stop the active scan. For
		// example, calling with true twice stops the first scan rather than starting a second.
		if(!enable || m_bScanning)
		{
			if(m_bScanning)
			{
	            m_bScanning = false;
	            m_cBluetoothAdapter.stopLeScan(m_cLeScanCallback);
			}
		}
		else
		{
			// Stops scanning after a pre-defined scan period.
			m_cHandler.postDelayed(new Runnable(){
				@Override
				public void run()
				{
					m_bScanning = false;
					m_cBluetoothAdapter.stopLeScan(m_cLeScanCallback);
				}
			}, SCAN_PERIOD);

			m_bScanning = true;
			// Clears entries left from an earlier scan before new results arrive.
			m_cDeviceListAdapter.clear();
			boolean res = m_cBluetoothAdapter.startLeScan(m_cLeScanCallback);
			System.out.println("Start scan: " + res);
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if(m_cBluetoothAdapter != null)
		{
			if(!m_bUseBluetoothSmart)
			{
				m_bScanning = false;
				// cancelDiscovery is called only while discovery is still running.
				if(m_cBluetoothAdapter.isDiscovering()) m_cBluetoothAdapter.cancelDiscovery();
				this.getContext().unregisterReceiver(m_cSearchDeviceReceiver);
			}
			else scanLeDevice(false);
		}
		((Activity)m_cDialogView.getContext()).setProgressBarIndeterminateVisibility(false);
		
		// The parent's closing logic runs only after the searches have been stopped.
		super.onDialogClosed(positiveResult);
	}	
}
