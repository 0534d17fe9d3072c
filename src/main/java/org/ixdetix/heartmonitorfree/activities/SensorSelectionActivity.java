/*
 * Lets the user pick a sensor connection kind and shows the sensor currently saved. List positions
 * 0, 1 and 2 open the scan activities for generic Bluetooth, Bluetooth Smart and ANT+. onResume
 * reads the saved type index, name and address from the "Preferencias" store. It turns the index
 * into the matching sensor_type_options entry and shows the saved-sensor panel unless the index is
 * 0.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SensorSelectionActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sensor_selection);
		
		ListView lstDeviceTypes = (ListView)findViewById(R.id.lstDeviceTypes);
        lstDeviceTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int iPos, long id) 
			{
				Intent activityIntent = null;
				
				// Positions outside 0 to 2 leave the intent null, so nothing is started.
				switch( iPos )
				{
					case 0: // Bluetooth genérico
					{
						activityIntent = new Intent(SensorSelectionActivity.this, BluetoothScanDevicesActivity.class);						
						break;
					}
					
					case 1: // Bluetooth Smart
					{
						activityIntent = new Intent(SensorSelectionActivity.this, BluetoothSmartScanDevicesActivity.class);
						break;
					}
					
					case 2: // Ant+
					{
						activityIntent = new Intent(SensorSelectionActivity.this, AntPlusScanDevicesActivity.class);
						break;
					}
					
					default:
						break;
				}
				
				if ( activityIntent != null )
					startActivity(activityIntent);				
			}
		});			
	}

	/**
	 * Runs on every return to the screen, so a sensor just chosen in a scan activity shows up at
	 * once.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Cargamos preferencias del dispositivo
        SharedPreferences prefs = getSharedPreferences("Preferencias", MODE_PRIVATE);
		String strDeviceType 	= prefs.getString(getString(R.string.key_settings_sensor_type), getString(R.string.default_settings_sensor_type)); 
        String strAddress		= prefs.getString(getString(R.string.key_settings_sensor_address), getString(R.string.default_settings_sensor_address)); 
        String strName			= prefs.getString(getString(R.string.key_settings_sensor_name), getString(R.string.default_settings_sensor_name)); 
		
		String [] 	aAvailableSensors 	= getResources().getStringArray(R.array.sensor_type_options);
		int 		iDeviceType			= 0;
		
		try
		{
			// A stored type that is not a number falls back to index 0, which hides the panel
			// below.
			iDeviceType = Integer.parseInt(strDeviceType);
		}
		catch( Exception e )
		{
			e.printStackTrace();
			iDeviceType = 0;
		}
		
		// The index selects the display text. For example, a stored "2" with three options shows
		// aAvailableSensors[2], and an index beyond the array shows an empty type.
		if (( iDeviceType < 0 ) || ( iDeviceType >= aAvailableSensors.length ))
			strDeviceType = "";
		else
			strDeviceType = aAvailableSensors[iDeviceType];
		
		TextView txtSelectedSensorType = (TextView)findViewById(R.id.txtSelectedSensorType);
		txtSelectedSensorType.setText(strDeviceType);
		
		TextView txtSelectedSensorName = (TextView)findViewById(R.id.txtSelectedSensorName);
		txtSelectedSensorName.setText(strName);
		
		TextView txtSelectedSensorAddress = (TextView)findViewById(R.id.txtSelectedSensorAddress);
		txtSelectedSensorAddress.setText(strAddress);
		
		RelativeLayout lytLayout = (RelativeLayout)findViewById(R.id.lytSelectedSensor);
		// Only index 0 hides the panel; an out-of-range index still shows it, with a blank type.
		lytLayout.setVisibility(( iDeviceType == 0 ) ? RelativeLayout.GONE : RelativeLayout.VISIBLE);
	}

}
