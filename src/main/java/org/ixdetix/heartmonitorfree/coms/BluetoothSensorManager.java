/*
 * Reads a classic Bluetooth heart-rate strap over an RFCOMM socket on a background thread, cuts
 * the byte stream into fixed 60-byte frames, and hands the battery, heart rate, beat count and
 * stride-based cadence of each valid frame to SensorManager. connect() starts the thread, which
 * owns the socket and reports CONNECTED once it opens; disconnect() sets DISCONNECTED and closes
 * the socket, so the thread's blocking read throws and the thread ends.
 */
package org.ixdetix.heartmonitorfree.coms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.DataInputStream;
import java.util.ArrayDeque;
import java.util.UUID;

import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;

/**
 * Banda Bluetooth clasica (RFCOMM) que envia cada segundo el mensaje de datos
 * generales del Zephyr HxM: STX, id 0x26, longitud 55, datos, CRC, ETX.
 */
public class BluetoothSensorManager extends SensorManager
{
	private static final UUID	SPP_UUID		= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Start byte, id, length, 55 data bytes, CRC and end byte: 1+1+1+55+1+1 = 60, so ETX sits at
	 * index 59.
	 */
	private static final int	MSG_LENGTH		= 60;
	private static final byte	STX				= 0x02;
	private static final byte	ETX				= 0x03;
	private static final byte	MSG_ID_HXM		= 0x26;
	private static final byte	DLC_HXM			= 55;
	// Mensajes (uno por segundo) con los que se calcula la cadencia
	private static final int	CADENCE_MSGS	= 10;

	private BluetoothSocket 	m_cSocket			= null;
	private Thread				m_cThread			= null;
	private int					m_iLastBeatNumber	= -1;
	private ArrayDeque<Integer>	m_cStrides			= new ArrayDeque<Integer>();

	public BluetoothSensorManager(Context cContext, String sDeviceAddress, String sDeviceName)
	{
		// The 1 is the index of this sensor's type name in R.array.sensor_type_options, which
		// SensorManager looks up.
		super(cContext, 1, sDeviceAddress, sDeviceName);
	}

	@Override
	public void connect()
	{
		setSensorState(SensorState.CONNECTING);
		m_cThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				receive();
			}
		});
		m_cThread.start();
	}

	@Override
	public void disconnect()
	{
		setSensorState(SensorState.DISCONNECTED);
		try
		{
			if ( m_cSocket != null )
				m_cSocket.close();
		}
		catch ( Exception e ) {}
		// Closing the socket first makes the thread's pending read fail, which is what ends its
		// loop.
		m_cThread.interrupt();
	}

	private void receive()
	{
		try
		{
			m_cSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m_sDeviceAddress).createRfcommSocketToServiceRecord(SPP_UUID);
			m_cSocket.connect();
			setSensorState(SensorState.CONNECTED);

			DataInputStream cInput = new DataInputStream(m_cSocket.getInputStream());
			byte[] 			aMsg 	= new byte[MSG_LENGTH];
			while ( true )
			{
				aMsg[0] = cInput.readByte();
				// Any byte other than STX is dropped, so after a lost or corrupted byte the reader
				// resynchronises on the next STX.
				if ( aMsg[0] != STX )
					continue;

				cInput.readFully(aMsg, 1, MSG_LENGTH - 1);
				// A frame whose id, length or final byte does not match is discarded whole, and
				// the search for STX resumes after it.
				if ( ( aMsg[1] == MSG_ID_HXM ) && ( aMsg[2] == DLC_HXM ) && ( aMsg[MSG_LENGTH - 1] == ETX ) )
					parseMessage(aMsg);
			}
		}
		catch ( Exception e )
		{
			// Conexion fallida, perdida o cerrada por disconnect()
		}
		// Reached only through the catch, so the state ends DISCONNECTED whether the connection
		// failed, dropped or was closed.
		setSensorState(SensorState.DISCONNECTED);
	}

	private void parseMessage(byte[] aMsg)
	{
		// The & 0xFF turns Java's signed bytes into 0 to 255, so a raw byte of -1 is read as 255.
		int iBattery 	= aMsg[11] & 0xFF;
		int iHeartRate 	= aMsg[12] & 0xFF;
		int iBeatNumber = aMsg[13] & 0xFF;
		int iStrides 	= aMsg[54] & 0xFF;

		// Numero de latido y zancadas son contadores circulares de 0 a 255
		int iBeats = ( m_iLastBeatNumber < 0 ) ? 0 : ( ( iBeatNumber - m_iLastBeatNumber ) & 0xFF );
		// The first frame after the object is created reports 0 beats, because there is no earlier
		// number yet; later frames take the wrapped difference, so last 254 and now 2 give
		// (2-254)&0xFF = 4 beats.
		m_iLastBeatNumber = iBeatNumber;

		m_cStrides.addLast(iStrides);
		if ( m_cStrides.size() > CADENCE_MSGS )
			m_cStrides.pollFirst();
		Integer cCadence = null;
		// Cadence is the stride change across the kept window, scaled to one minute: with 10
		// frames kept, oldest 250 and newest 4, (4-250)&0xFF = 10 strides in 9 intervals gives
		// 10*60/9 = 66. A single frame has no interval, so cadence stays null.
		if ( m_cStrides.size() > 1 )
			cCadence = ( ( ( iStrides - m_cStrides.peekFirst() ) & 0xFF ) * 60 ) / ( m_cStrides.size() - 1 );

		setBatteryLevel(iBattery);
		addReading(iHeartRate, iBeats, cCadence);
	}
}
