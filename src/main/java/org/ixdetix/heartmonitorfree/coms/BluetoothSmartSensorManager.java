/*
 * Connects to a Bluetooth Smart heart rate sensor over GATT and turns each heart rate measurement
 * notification into a reading for the parent manager. After the connection comes service
 * discovery, then the notifications are enabled, and once that descriptor write completes the
 * battery level is read, so one GATT request runs at a time. Each measurement gives the heart rate
 * and a beat count taken from the RR intervals it carries. Without RR intervals, beats are
 * estimated from the heart rate and the time since the previous measurement, with the fractional
 * remainder carried over.
 */
package org.ixdetix.heartmonitorfree.coms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import java.util.UUID;

import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;

/**
 * Sensor Bluetooth Smart: Heart Rate Service (0x180D), notificaciones de la medida
 * 0x2A37, y nivel de bateria 0x2A19 del Battery Service (0x180F).
 */
public class BluetoothSmartSensorManager extends SensorManager
{
	/**
	 * Standard 16-bit Bluetooth SIG ids placed in the Bluetooth base UUID; the scan screen filters
	 * on HEART_RATE_SERVICE too.
	 */
	public static final UUID HEART_RATE_SERVICE		= UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
	public static final UUID HEART_RATE_MEASUREMENT	= UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_SERVICE		= UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL			= UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * The Client Characteristic Configuration descriptor; writing to it makes the sensor send
	 * notifications.
	 */
	public static final UUID CLIENT_CONFIG			= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	// Sin intervalos RR los latidos se estiman con el ritmo entre medidas seguidas
	private static final long MAX_MEASURE_GAP		= 3000;

	private BluetoothGatt	m_cGatt				= null;
	/**
	 * 0 means no measurement yet; SystemClock.elapsedRealtime is measured from boot, so real
	 * timestamps are above 0.
	 */
	private long			m_lLastMeasureTs	= 0;
	/**
	 * The part of a beat not yet reported, kept between measurements so the estimate does not lose
	 * beats by truncation.
	 */
	private float			m_fBeatFraction		= 0;

	private final BluetoothGattCallback m_cGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if ( newState == BluetoothProfile.STATE_CONNECTED )
			{
				setSensorState(SensorState.CONNECTED);
				// Services are discovered on each connection, so notifications are enabled again
				// after autoConnect reconnects.
				gatt.discoverServices();
			}
			else if ( newState == BluetoothProfile.STATE_DISCONNECTED )
				setSensorState(SensorState.DISCONNECTED);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			BluetoothGattService cService = gatt.getService(HEART_RATE_SERVICE);
			// A device without the Heart Rate Service gets no notifications and no battery read;
			// it stays CONNECTED without readings.
			if ( cService == null )
				return;

			BluetoothGattCharacteristic cMeasure = cService.getCharacteristic(HEART_RATE_MEASUREMENT);
			// Both steps are needed: setCharacteristicNotification only enables local delivery,
			// and the descriptor write tells the sensor to send.
			gatt.setCharacteristicNotification(cMeasure, true);
			BluetoothGattDescriptor cConfig = cMeasure.getDescriptor(CLIENT_CONFIG);
			cConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(cConfig);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			// Una operacion GATT cada vez: la bateria se lee tras activar las notificaciones
			BluetoothGattService cService = gatt.getService(BATTERY_SERVICE);
			if ( cService != null )
				gatt.readCharacteristic(cService.getCharacteristic(BATTERY_LEVEL));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// The older callback forwards to the overload that takes the value, so both platform
			// versions share one path.
			onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status)
		{
			if ( ( status == BluetoothGatt.GATT_SUCCESS ) && BATTERY_LEVEL.equals(characteristic.getUuid()) )
				setBatteryLevel(value[0] & 0xFF);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// Same forwarding as for reads, so measurements are parsed in one place.
			onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
		{
			if ( HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()) )
				parseMeasurement(value);
		}
	};

	public BluetoothSmartSensorManager(Context cContext, String sDeviceAddress, String sDeviceName)
	{
		super(cContext, 3, sDeviceAddress, sDeviceName);
	}

	@Override
	public void connect()
	{
		setSensorState(SensorState.CONNECTING);
		try
		{
			// autoConnect: conecta cuando la banda este al alcance y tras perderla
			m_cGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m_sDeviceAddress).connectGatt(m_cContext, true, m_cGattCallback);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			setSensorState(SensorState.DISCONNECTED);
		}
	}

	@Override
	public void disconnect()
	{
		if ( m_cGatt != null )
		{
			m_cGatt.disconnect();
			// close frees the GATT client; after it m_cGatt cannot be reused, and connect creates
			// a new one.
			m_cGatt.close();
		}
		setSensorState(SensorState.DISCONNECTED);
	}

	/**
	 * Medida 0x2A37: flags, ritmo de 8 o 16 bits, energia opcional e intervalos RR
	 * (uno por latido, 16 bits cada uno)
	 */
	private void parseMeasurement(byte[] aValue)
	{
		// Flag bits used: 0x01 means a 16-bit heart rate, 0x08 means 2 bytes of energy expended
		// follow it, 0x10 means RR intervals fill the rest.
		int iFlags 		= aValue[0];
		int iHeartRate	= aValue[1] & 0xFF;
		int iOffset		= 2;
		if ( ( iFlags & 0x01 ) != 0 )
		{
			// A 16-bit rate is little-endian: bytes 0x2C then 0x01 give 0x012C, which is 300 bpm,
			// and the data after it starts at byte 3.
			iHeartRate 	|= ( aValue[2] & 0xFF ) << 8;
			iOffset 	= 3;
		}
		if ( ( iFlags & 0x08 ) != 0 )
			iOffset += 2;

		long lNow 	= SystemClock.elapsedRealtime();
		int iBeats 	= 0;
		if ( ( iFlags & 0x10 ) != 0 )
			iBeats = ( aValue.length - iOffset ) / 2;
		else
		{
			if ( ( m_lLastMeasureTs != 0 ) && ( lNow - m_lLastMeasureTs <= MAX_MEASURE_GAP ) )
				m_fBeatFraction += iHeartRate * ( lNow - m_lLastMeasureTs ) / 60000f;
			iBeats = (int) m_fBeatFraction;
			m_fBeatFraction -= iBeats;
		}
		// Updated in both branches, so after a gap longer than MAX_MEASURE_GAP the next estimate
		// starts from this measurement.
		m_lLastMeasureTs = lNow;

		addReading(iHeartRate, iBeats, null);
	}
}
