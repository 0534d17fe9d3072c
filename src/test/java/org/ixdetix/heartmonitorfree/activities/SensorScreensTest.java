/*
 * Exercises three screens that depend on sensor data. SensorInfoActivity is shown live data from a
 * real DataReceiverService fed by a simulated BLE strap. RHRAssistant is sent sensor update
 * messages directly: the test checks how it enables, cancels and completes its count and that the
 * resting rate it returns is saved by PersonalDataSettingsActivity. SensorSettingsActivity is
 * checked for its sensor types, for classic and BLE device discovery and for its link to the
 * system Bluetooth settings.
 */
package org.ixdetix.heartmonitorfree.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.ixdetix.heartmonitorfree.DataReceiverService;
import org.ixdetix.heartmonitorfree.activities.preferences.PersonalDataSettingsActivity;
import org.ixdetix.heartmonitorfree.activities.preferences.SensorSettingsActivity;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;
import org.ixdetix.heartmonitorfree.coms.SensorManagerFactory;
import org.ixdetix.heartmonitorfree.coms.SensorManagersTest;
import org.ixdetix.heartmonitorfree.dialogos.DialogDeviceSelect;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The screens that show sensor data (SensorInfoActivity, RHRAssistant) and SensorSettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest
{
	static final String ADDR = "00:11:22:33:44:55";
	Application app;

	@Before public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Grants the runtime Bluetooth permissions up front, so the screens under test connect and
		// scan without asking.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After public void tearDown()
	{
		// Runs after every test, so whatever SensorManagerFactory keeps is released before the
		// next test starts.
		SensorManagerFactory.releaseSystemSensorManager();
	}

	static String text(Activity a, int iId)
	{
		return ((TextView) a.findViewById(iId)).getText().toString();
	}

	String pref(int iKey)
	{
		// Reads a string setting from the app's "Preferencias" file, with null when the key is
		// missing.
		return app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getString(app.getString(iKey), null);
	}

	@Test public void sensorInfoShowsTheServicesLiveData() throws Exception
	{
		// Type "3" is the one the screen below shows as "Bluetooth Smart".
		SensorManagersTest.saveSensor(app, "3", ADDR, "Polar H10");
		ServiceController<DataReceiverService> service = Robolectric.buildService(DataReceiverService.class).create();
		try
		{
			// Registering the created service's binder makes SensorInfoActivity's bind reach this
			// live service.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReceiverService.class), service.get().onBind(null));
			BluetoothGatt gatt = SensorManagersTest.bleStrap(ADDR);
			SensorInfoActivity info = Robolectric.buildActivity(SensorInfoActivity.class).setup().get();
			shadowOf(gatt).notifyConnection(ADDR);
			SensorManagersTest.measure(gatt, 0x10, 65, 0x00, 0x04);
			// Real time must pass so the service's once-a-second send timer fires; the looper is
			// then run to deliver the update to the screen.
			Thread.sleep(1100);											// the service sends every second
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(app.getString(R.string.sensor_state_sending), text(info, R.id.txtSensorStatusValue));
			assertEquals("Polar H10", text(info, R.id.txtSensorNameValue));
			assertEquals("Bluetooth Smart", text(info, R.id.txtSensorTypeValue));
			assertEquals("65", text(info, R.id.txtSensorHeartRateValue));
			assertEquals("85 %", text(info, R.id.txtSensorBatteryValue));
			assertEquals(View.VISIBLE, info.findViewById(R.id.txtSensorBatteryLabel).getVisibility());
			// The label stays INVISIBLE rather than GONE because this update carries no cadence.
			assertEquals(View.INVISIBLE, info.findViewById(R.id.txtSensorCadenceLabel).getVisibility());
		}
		finally
		{
			// Destroying the service in finally stops it even when an assertion fails.
			service.destroy();
		}
	}

	/**
	 * Builds the message RHRAssistant receives from the service: SENSOR_UPDATE with a SENDING
	 * state and a data set carrying the given heart rate and beat count, no cadence, and battery
	 * 90.
	 */
	static Message sensorUpdate(int iHeartRate, int iBeats)
	{
		Message msg = Message.obtain(null, DataReceiverService.SENSOR_UPDATE);
		Bundle bundle = new Bundle();
		bundle.putSerializable("Sensor State", SensorState.SENDING);
		bundle.putSerializable("Sensor Data", new SensorDataSet(iHeartRate, iBeats, null, 90, "Polar H10", "Bluetooth Smart", ADDR));
		msg.setData(bundle);
		return msg;
	}

	@Test public void rhrAssistantCountsBeatsForThirtySecondsAndReturnsTheRate()
	{
		// the service's updates are handed to the screen below; its binding goes to a bare Messenger
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataReceiverService.class),
				new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		RHRAssistant rhr = Robolectric.buildActivity(RHRAssistant.class).setup().get();
		Button start = rhr.findViewById(R.id.btnRHRAIniciar);
		// Until the first sensor update arrives, the start button stays disabled.
		assertFalse(start.isEnabled());
		rhr.handleMessage(sensorUpdate(60, 1));
		assertTrue(start.isEnabled());

		// cancel stops the count
		start.performClick();
		assertEquals(app.getString(R.string.str_cancel), start.getText().toString());
		rhr.handleMessage(sensorUpdate(60, 1));
		rhr.handleMessage(sensorUpdate(60, 1));
		// After start, two updates of one beat each leave the count field at "1".
		assertEquals("1", text(rhr, R.id.txtRHRARHR));
		start.performClick();
		assertEquals(app.getString(R.string.str_start), start.getText().toString());
		rhr.handleMessage(sensorUpdate(60, 1));
		// After cancel, a further update leaves the count unchanged, which shows that counting has
		// stopped.
		assertEquals("1", text(rhr, R.id.txtRHRARHR));
		rhr.onBackPressed();										// a canceled count is no result
		// Leaving after a cancelled count reports RESULT_CANCELED, so no rate is passed back.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rhr).getResultCode());

		// a full count, one beat per update: each update moves the count's start 990 ms back, as if that time had passed
		start.performClick();
		rhr.handleMessage(sensorUpdate(60, 1));
		for (int i = 0; i < 31; i++)
		{
			// The 31 shifts of 990 ms add up to 30,690 ms, which is past the thirty seconds in the
			// test's name.
			ReflectionHelpers.setField(rhr, "m_lStartTimeTs", (long) ReflectionHelpers.getField(rhr, "m_lStartTimeTs") - 990);
			rhr.handleMessage(sensorUpdate(60, 1));
		}
		assertEquals("31", text(rhr, R.id.txtRHRARHR));
		assertEquals(app.getString(R.string.rhr_rhr, "60"), text(rhr, R.id.txtRHRABeats));
		// When the count completes, the button goes back to start without being pressed.
		assertEquals(app.getString(R.string.str_start), start.getText().toString());

		rhr.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(rhr).getResultCode());
		Intent result = shadowOf(rhr).getResultIntent();
		assertEquals(60, result.getIntExtra("RHR", 0));

		PersonalDataSettingsActivity personal = Robolectric.buildActivity(PersonalDataSettingsActivity.class).setup().get();
		shadowOf(personal).callOnActivityResult(1, Activity.RESULT_OK, result);
		// Passing the RHR result intent to PersonalDataSettingsActivity stores the rate under the
		// RHR preference key as the text "60".
		assertEquals("60", pref(R.string.key_settings_user_RHR));
	}

	@Test public void sensorSettingsTypesDeviceDiscoveryAndBluetoothSettings()
	{
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		SensorSettingsActivity settings = Robolectric.buildActivity(SensorSettingsActivity.class).setup().get();
		// Without BLE hardware, three sensor types are offered; with BLE, four.
		assertEquals(3, ((ListPreference) settings.findPreference(app.getString(R.string.key_settings_sensor_type))).getEntryValues().length);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		settings = Robolectric.buildActivity(SensorSettingsActivity.class).setup().get();
		assertEquals(4, ((ListPreference) settings.findPreference(app.getString(R.string.key_settings_sensor_type))).getEntryValues().length);

		// classic discovery, the pick is saved as address and name
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		DialogDeviceSelect select = (DialogDeviceSelect) settings.findPreference(app.getString(R.string.key_settings_sensor_address));
		select.performClick(settings.getPreferenceScreen());
		// Opening the device dialog starts classic discovery; the shadow device named here stands
		// in for a found strap.
		assertTrue(adapter.isDiscovering());
		BluetoothDevice strap = adapter.getRemoteDevice("00:00:00:00:00:07");
		shadowOf(strap).setName("HXM007");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, strap));
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) select.getDialog().findViewById(R.id.listBluetoothDevices)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("00:00:00:00:00:07", pref(R.string.key_settings_sensor_address));
		assertEquals("HXM007", pref(R.string.key_settings_sensor_name));
		// Picking a device stores its address and name and stops discovery.
		assertFalse(adapter.isDiscovering());

		// with Bluetooth Smart chosen the dialog scans BLE devices
		SensorManagersTest.saveSensor(app, "3", "", "");
		// With type "3" saved, the same dialog scans for BLE devices instead, and one scan
		// callback puts one device in its list.
		select.performClick(settings.getPreferenceScreen());
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(strap, -50, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ListView) select.getDialog().findViewById(R.id.listBluetoothDevices)).getAdapter().getCount());
		select.getDialog().dismiss();

		settings.findPreference(app.getString(R.string.key_settings_sensor_bt_config)).performClick(settings.getPreferenceScreen());
		// The Bluetooth configuration entry opens the system Bluetooth settings.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
	}
}
