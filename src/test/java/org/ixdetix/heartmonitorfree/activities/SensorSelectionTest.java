/*
 * Checks SensorSelectionActivity, whose list rows open one scan screen per sensor kind: classic
 * Bluetooth, Bluetooth Smart and ANT+. For each kind, the test feeds devices to the scan screen,
 * picks one, and checks that the screen finishes, that the sensor type is saved in the
 * "Preferencias" shared preferences, and that the selection screen shows the type, name and
 * address after it resumes.
 */
package org.ixdetix.heartmonitorfree.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusRadio;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Choose a sensor: SensorSelectionActivity's rows open the scan screens, a pick is saved and shown. */
@RunWith(RobolectricTestRunner.class)
public class SensorSelectionTest
{
	/**
	 * Both permissions are granted together, and in the same order, wherever the tests grant them.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
	Application app;
	BluetoothAdapter adapter;
	ActivityController<SensorSelectionActivity> selection;

	@Before public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Each test starts from a new selection screen created here.
		selection = Robolectric.buildActivity(SensorSelectionActivity.class).setup();
	}

	String pref(int iKey)
	{
		return app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getString(app.getString(iKey), null);
	}

	String text(Activity a, int iId)
	{
		return ((TextView) a.findViewById(iId)).getText().toString();
	}

	/**
	 * Makes a shadow Bluetooth device with a given name, to be listed as bonded, found or scanned.
	 */
	BluetoothDevice device(String sAddress, String sName)
	{
		BluetoothDevice d = adapter.getRemoteDevice(sAddress);
		shadowOf(d).setName(sName);
		return d;
	}

	/** Taps a row of SensorSelectionActivity and starts the screen it opens. */
	<T extends Activity> T openRow(int iRow, Class<T> cScreen)
	{
		ListView rows = selection.get().findViewById(R.id.lstDeviceTypes);
		// Row 0 opens the classic scan, row 1 the Bluetooth Smart scan and row 2 the ANT+ scan.
		rows.performItemClick(null, iRow, iRow);
		Intent intent = shadowOf(selection.get()).getNextStartedActivity();
		assertEquals(cScreen.getName(), intent.getComponent().getClassName());
		// The started intent is turned into a real, set-up activity so the test can act on it.
		return Robolectric.buildActivity(cScreen, intent).setup().get();
	}

	/** The scan screen lists iCount devices; the one at iPos is picked. */
	void pick(Activity scan, int iCount, int iPos)
	{
		// Runs queued work first, so the devices delivered so far are in the list before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = scan.findViewById(R.id.lstDevices);
		assertEquals(iCount, list.getAdapter().getCount());
		list.performItemClick(null, iPos, iPos);
		// A pick closes the scan screen at once.
		assertTrue(scan.isFinishing());
	}

	void assertSelected(String sType, String sAddress, String sName)
	{
		// Pausing and resuming the selection screen makes it show the saved choice again.
		selection.pause().resume();
		assertEquals(View.VISIBLE, selection.get().findViewById(R.id.lytSelectedSensor).getVisibility());
		assertEquals(sType, text(selection.get(), R.id.txtSelectedSensorType));
		assertEquals(sName, text(selection.get(), R.id.txtSelectedSensorName));
		assertEquals(sAddress, text(selection.get(), R.id.txtSelectedSensorAddress));
	}

	@Test public void bluetoothScanListsBondedAndFoundStrapsAndSavesThePick()
	{
		// Before any pick, the selected-sensor panel is hidden entirely.
		assertEquals(View.GONE, selection.get().findViewById(R.id.lytSelectedSensor).getVisibility());
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:00:00:00:00:01", "HXM001")));

		BluetoothScanDevicesActivity scan = openRow(0, BluetoothScanDevicesActivity.class);
		// Discovery starts only once the permission result arrives, not when the screen opens.
		assertFalse(adapter.isDiscovering());					// asks for the permissions first
		shadowOf(app).grantPermissions(PERMISSIONS);
		scan.onRequestPermissionsResult(1, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(adapter.isDiscovering());

		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:02", "HXM002"));
		app.sendBroadcast(found);
		app.sendBroadcast(found);
		shadowOf(Looper.getMainLooper()).idle();
		// The same found device is sent twice but listed once, after the bonded device, so the
		// list has 2 rows and row 1 is HXM002.
		pick(scan, 2, 1);
		// Classic Bluetooth is saved as type "1".
		assertEquals("1", pref(R.string.key_settings_sensor_type));
		assertSelected("Bluetooth", "00:00:00:00:00:02", "HXM002");
	}

	@Test public void bluetoothSmartAndAntPlusScansListTheirStraps() throws Exception
	{
		shadowOf(app).grantPermissions(PERMISSIONS);
		// advertised services: Heart Rate (0x180D) for the strap, Battery (0x180F) only for the other device
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device("00:00:00:00:00:03", "Polar H10"),
				ScanRecord.parseFromBytes(new byte[] { 3, 0x03, 0x0D, 0x18 }), -60, 0));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device("00:00:00:00:00:04", "Watch"),
				ScanRecord.parseFromBytes(new byte[] { 3, 0x03, 0x0F, 0x18 }), -60, 0));
		// Only the device that advertises the heart-rate service is listed, so a single row
		// remains to pick.
		pick(openRow(1, BluetoothSmartScanDevicesActivity.class), 1, 0);
		assertEquals("3", pref(R.string.key_settings_sensor_type));
		assertSelected("Bluetooth Smart", "00:00:00:00:00:03", "Polar H10");

		AntPlusRadio.deviceInRange(777, "HRM 777");
		Activity ant = openRow(2, AntPlusScanDevicesActivity.class);
		AntPlusRadio.deviceInRange(778, "HRM 778");
		// One ANT+ device is in range before the screen opens and one appears after it, and both
		// are listed; row 1 is the later one, 778.
		pick(ant, 2, 1);
		assertEquals("2", pref(R.string.key_settings_sensor_type));
		// For ANT+, the device number is saved and shown in place of an address.
		assertSelected("ANT+", "778", "HRM 778");
		// Takes both simulated devices out of range again, so the state held by AntPlusRadio's
		// static calls does not carry into other tests.
		AntPlusRadio.deviceOutOfRange(777);
		AntPlusRadio.deviceOutOfRange(778);
	}
}
