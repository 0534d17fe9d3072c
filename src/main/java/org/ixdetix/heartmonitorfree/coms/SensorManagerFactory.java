/*
 * Keeps a single process-wide SensorManager, chosen from the sensor type, address and name saved
 * in the "Preferencias" shared preferences. getSystemSensorManager first disconnects and drops any
 * previous manager, then builds and connects a new one. Both methods synchronize on the class, so
 * a release cannot interleave with a creation.
 */
package org.ixdetix.heartmonitorfree.coms;

import android.content.Context;
import android.content.SharedPreferences;

import org.ixdetix.heartmonitorfree.activities.R;

/**
 * Crea y conecta el SensorManager del sensor guardado en las preferencias
 */
public class SensorManagerFactory
{
	private static SensorManager m_scSystemSensorManager = null;

	/**
	 * Conecta con el sensor configurado (null si no hay ninguno), liberando el anterior
	 */
	public static synchronized SensorManager getSystemSensorManager(Context cContext)
	{
		// Callers must stop using any instance returned earlier, because it is disconnected here.
		releaseSystemSensorManager();

		SharedPreferences prefs = cContext.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		String sType 	= prefs.getString(cContext.getString(R.string.key_settings_sensor_type), cContext.getString(R.string.default_settings_sensor_type));
		String sAddress	= prefs.getString(cContext.getString(R.string.key_settings_sensor_address), cContext.getString(R.string.default_settings_sensor_address));
		String sName	= prefs.getString(cContext.getString(R.string.key_settings_sensor_name), cContext.getString(R.string.default_settings_sensor_name));

		// Type "1" selects the Bluetooth manager, "2" the ANT+ manager and "3" the Bluetooth Smart
		// manager. Any other value leaves the field null after the release, so nothing connects
		// and null is returned.
		if ( sType.equals("1") )
			m_scSystemSensorManager = new BluetoothSensorManager(cContext, sAddress, sName);
		else if ( sType.equals("2") )
			m_scSystemSensorManager = new AntPlusSensorManager(cContext, sAddress, sName);
		else if ( sType.equals("3") )
			m_scSystemSensorManager = new BluetoothSmartSensorManager(cContext, sAddress, sName);

		if ( m_scSystemSensorManager != null )
			m_scSystemSensorManager.connect();

		return m_scSystemSensorManager;
	}

	public static synchronized void releaseSystemSensorManager()
	{
		if ( m_scSystemSensorManager != null )
		{
			m_scSystemSensorManager.disconnect();
			m_scSystemSensorManager = null;
		}
	}
}
