/*
 * Drives each live sensor path through SensorManagerFactory: the factory reads the saved type,
 * address and name from preferences and returns a manager for that type. The tests push simulated
 * traffic through Robolectric's Bluetooth shadows or the AntPlusRadio test radio. Then they read
 * the manager's latest SensorDataSet and state. The type codes used are "1" classic serial, "2"
 * ANT+, "3" Bluetooth Smart and "0" none. tearDown releases the factory's manager so the next test
 * starts disconnected.
 */
package org.ixdetix.heartmonitorfree.coms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.bluetooth.*;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.AntPlusRadio;

import java.io.OutputStream;
import java.util.UUID;

import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live sensor data: each sensor type, connected by SensorManagerFactory to the saved device. */
@RunWith(RobolectricTestRunner.class)
public class SensorManagersTest
{
	/**
	 * The one device address shared by the Bluetooth tests; the GATT shadow is looked up by it.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	Application app;

	@Before public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Granting connect and scan first lets the managers reach the Bluetooth APIs without a
		// permission error.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	@After public void tearDown()
	{
		// Releasing after each test stops the shared manager, so a reader or GATT link does not
		// carry into the next test.
		SensorManagerFactory.releaseSystemSensorManager();
	}

	public static void saveSensor(Application app, String sType, String sAddress, String sName)
	{
		// Writes the three keys the factory reads; commit is synchronous, so they are in place
		// before the factory is called.
		app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
			.putString(app.getString(R.string.key_settings_sensor_type), sType)
			.putString(app.getString(R.string.key_settings_sensor_address), sAddress)
			.putString(app.getString(R.string.key_settings_sensor_name), sName).commit();
	}

	/** Zephyr HxM general data message: battery [11], heart rate [12], beat number [13], strides [54]. */
	static byte[] hxm(int iBattery, int iHeartRate, int iBeatNumber, int iStrides)
	{
		// A 60-byte frame with the fixed first three bytes and last byte the parser looks for.
		// Every byte not set stays 0.
		byte[] a = new byte[60];
		a[0] = 0x02; a[1] = 0x26; a[2] = 55; a[59] = 0x03;
		a[11] = (byte) iBattery; a[12] = (byte) iHeartRate; a[13] = (byte) iBeatNumber; a[54] = (byte) iStrides;
		return a;
	}

	/**
	 * The classic strap is read off the main thread, so this polls every 10 ms, 300 times (about 3
	 * s), until the wanted rate appears.
	 */
	static SensorDataSet waitForHeartRate(SensorManager m, int iHeartRate) throws InterruptedException
	{
		for (int i = 0; i < 300; i++)
		{
			SensorDataSet d = m.getSensorDataSet();
			if (d != null && d.getHeartRate() == iHeartRate) return d;
			Thread.sleep(10);
		}
		fail("no reading of " + iHeartRate);
		return null;
	}

	@Test public void bluetoothStrapMessagesGiveRateBeatsBatteryAndCadence() throws Exception
	{
		saveSensor(app, "1", ADDR, "HXM012345");
		SensorManager m = SensorManagerFactory.getSystemSensorManager(app);
		// The test relies on the socket this device returns being the one whose input the manager
		// reads.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Bytes written to the feeder become the socket's input stream, in the order written.
		OutputStream strap = shadowOf(socket).getInputStreamFeeder();
		strap.write(new byte[] { 0x55, 0x03 });				// noise before a message
		strap.write(hxm(80, 70, 250, 10));
		strap.write(new byte[] { 0x02, 0x27, 55 });			// not a general data message
		// With the three bytes above, this makes 60 bytes, a full frame with the wrong message
		// type; the parser must skip it, not read it as data.
		strap.write(new byte[57]);
		// Beat numbers are one byte: (3 − 250 + 256) = 9 beats. Strides rise from 10 to 11, 1 in 1
		// s, which gives a cadence of 60 per minute.
		strap.write(hxm(80, 72, 3, 11));						// beat counter wraps: 9 beats, 1 stride in 1 s
		strap.flush();

		SensorDataSet d = waitForHeartRate(m, 72);
		assertEquals(9, d.getHeartBeatCount());
		assertEquals(Integer.valueOf(80), d.getBatteryLevel());
		assertEquals(Integer.valueOf(60), d.getCadence());
		assertEquals("Bluetooth", d.getDeviceType());
		assertEquals(SensorState.SENDING, m.getSensorState());

		SensorManagerFactory.releaseSystemSensorManager();
		// Release disconnects the manager and drops its last reading.
		assertEquals(SensorState.DISCONNECTED, m.getSensorState());
		assertNull(m.getSensorDataSet());
	}

	/** A Bluetooth Smart strap (Heart Rate and Battery services, battery 85 %) on the manager's GATT link. */
	public static BluetoothGatt bleStrap(String sAddress)
	{
		// Building the manager opens a GATT link to the saved device; the first recorded one is
		// it.
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sAddress)).getBluetoothGatts().get(0);
		BluetoothGattService hrs = new BluetoothGattService(BluetoothSmartSensorManager.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic measure = new BluetoothGattCharacteristic(BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The manager turns on notifications by writing this descriptor, which 576 checks.
		measure.addDescriptor(new BluetoothGattDescriptor(BluetoothSmartSensorManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		hrs.addCharacteristic(measure);
		BluetoothGattService bas = new BluetoothGattService(BluetoothSmartSensorManager.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BluetoothSmartSensorManager.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// A one-byte battery level of 85, returned when the manager reads the characteristic.
		battery.setValue(new byte[] { 85 });
		bas.addCharacteristic(battery);
		shadowOf(gatt).addDiscoverableService(hrs);
		shadowOf(gatt).addDiscoverableService(bas);
		return gatt;
	}

	/** The strap notifies a Heart Rate Measurement (0x2A37). */
	public static void measure(BluetoothGatt gatt, int... aValue)
	{
		byte[] a = new byte[aValue.length];
		for (int i = 0; i < a.length; i++) a[i] = (byte) aValue[i];
		BluetoothGattCharacteristic c = gatt.getService(BluetoothSmartSensorManager.HEART_RATE_SERVICE).getCharacteristic(BluetoothSmartSensorManager.HEART_RATE_MEASUREMENT);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, a);
	}

	@Test public void bluetoothSmartNotificationsAndBatteryRead()
	{
		saveSensor(app, "3", ADDR, "Polar H10");
		SensorManager m = SensorManagerFactory.getSystemSensorManager(app);
		BluetoothGatt gatt = bleStrap(ADDR);
		// The state stays CONNECTING until the shadow reports the connection.
		assertEquals(SensorState.CONNECTING, m.getSensorState());

		shadowOf(gatt).notifyConnection(ADDR);
		assertEquals(SensorState.CONNECTED, m.getSensorState());
		// Connected but no measurement yet, so there is no reading.
		assertNull(m.getSensorDataSet());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());	// notifications on

		// Flags 0x19 set 16-bit rate, energy field and RR present: rate 0x012C = 300, then energy,
		// then two RR values, each counted as one beat.
		measure(gatt, 0x19, 0x2C, 0x01, 0x10, 0x00, 0x00, 0x04, 0x00, 0x04);	// 16-bit rate 300, energy, two RR intervals
		SensorDataSet d = m.getSensorDataSet();
		assertEquals(Integer.valueOf(300), d.getHeartRate());
		assertEquals(2, d.getHeartBeatCount());
		// Flags 0x10: 8-bit rate 72 and one RR value. Within the same second, the beat count grows
		// from 2 to 3.
		measure(gatt, 0x10, 72, 0x55, 0x03);								// 8-bit rate, one RR interval, same second
		d = m.getSensorDataSet();
		assertEquals(Integer.valueOf(72), d.getHeartRate());
		assertEquals(3, d.getHeartBeatCount());
		assertEquals(Integer.valueOf(85), d.getBatteryLevel());
		// This strap offers no cadence, so it stays null.
		assertNull(d.getCadence());
		assertEquals("Bluetooth Smart", d.getDeviceType());
		assertEquals(SensorState.SENDING, m.getSensorState());

		// Robolectric's SystemClock.sleep moves the fake clock on; with no RR values, 60 bpm over
		// that 1 s counts as one beat.
		SystemClock.sleep(1000);											// without RR intervals: 60 bpm for 1 s
		measure(gatt, 0x00, 60);
		assertEquals(1, m.getSensorDataSet().getHeartBeatCount());

		shadowOf(gatt).notifyDisconnection(ADDR);
		assertEquals(SensorState.DISCONNECTED, m.getSensorState());
		assertNull(m.getSensorDataSet());
	}

	@Test public void antPlusStrapFoundThenLost()
	{
		// For ANT+, the saved address is the strap's device number as a string.
		saveSensor(app, "2", "4242", "HRM 4242");
		SensorManager m = SensorManagerFactory.getSystemSensorManager(app);
		assertEquals(SensorState.CONNECTING, m.getSensorState());

		// The test radio reports device 4242 in range, which moves the manager to CONNECTED.
		AntPlusRadio.deviceInRange(4242, "HRM 4242");
		assertEquals(SensorState.CONNECTED, m.getSensorState());
		AntPlusRadio.sendHeartRate(4242, 70, 1000);
		AntPlusRadio.sendHeartRate(4242, 71, 1001);
		AntPlusRadio.sendHeartRate(4243, 150, 5);				// another strap's data
		SensorDataSet d = m.getSensorDataSet();
		assertEquals(Integer.valueOf(71), d.getHeartRate());
		// The beat argument rises by one between the two messages from 4242, giving a count of 1.
		assertEquals(1, d.getHeartBeatCount());
		assertNull(d.getBatteryLevel());
		assertEquals("ANT+", d.getDeviceType());
		assertEquals(SensorState.SENDING, m.getSensorState());

		// a reading older than 3 s is not fresh
		SystemClock.sleep(3500);
		// The last reading is more than 3 s old, so none is returned and the state drops back from
		// SENDING to CONNECTED.
		assertNull(m.getSensorDataSet());
		assertEquals(SensorState.CONNECTED, m.getSensorState());

		AntPlusRadio.deviceOutOfRange(4242);
		assertEquals(SensorState.DISCONNECTED, m.getSensorState());
	}

	@Test public void noSensorGivesNoManager()
	{
		saveSensor(app, "0", "", "");
		// Type "0" means no sensor, so the factory returns null.
		assertNull(SensorManagerFactory.getSystemSensorManager(app));
		// A null manager is reported with the "none" state string.
		assertEquals(app.getString(R.string.sensor_state_none), SensorUtils.getStateAsString(null, app));
	}
}
