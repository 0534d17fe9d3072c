/*
 * Shows live details of the current sensor. The activity binds DataReceiverService through a
 * ServiceManager and, on each SENSOR_UPDATE message, writes the connection state. When the update
 * carries a data set, it also fills in the name, type, address and heart rate, plus cadence and
 * battery when the sensor reports them. An update without a data set hides every detail row and
 * leaves only the status visible. onDestroy stops the service and unbinds it.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import org.ixdetix.heartmonitorfree.AbstractActivity;
import org.ixdetix.heartmonitorfree.DataReceiverService;
import org.ixdetix.heartmonitorfree.ServiceManager;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;
import org.ixdetix.heartmonitorfree.coms.SensorUtils;

public class SensorInfoActivity extends AbstractActivity 
{
	private ServiceManager 	service					= null;
	/**
	 * Each label/value pair below is shown or hidden together in handleMessage.
	 */
	private TextView	m_cTxtSensorNameLabel		= null;
	private TextView	m_cTxtSensorNameValue		= null;
	private TextView	m_cTxtSensorTypeLabel		= null;
	private TextView	m_cTxtSensorTypeValue		= null;
	private TextView	m_cTxtSensorAddressLabel	= null;
	private TextView	m_cTxtSensorAddressValue	= null;
	private TextView	m_cTxtSensorStatusValue		= null;	
	private TextView	m_cTxtSensorHeartRateLabel	= null;
	private TextView	m_cTxtSensorHeartRateValue	= null;
	private TextView	m_cTxtSensorBatteryLabel	= null;
	private TextView	m_cTxtSensorBatteryValue	= null;
	private TextView	m_cTxtSensorCadenceLabel	= null;
	private TextView	m_cTxtSensorCadenceValue	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_sensor_info);
        
        // Find views by ID
        m_cTxtSensorStatusValue 	= (TextView) findViewById(R.id.txtSensorStatusValue);
        m_cTxtSensorNameLabel 		= (TextView) findViewById(R.id.txtSensorNameLabel);
        m_cTxtSensorNameValue 		= (TextView) findViewById(R.id.txtSensorNameValue);
        m_cTxtSensorTypeLabel 		= (TextView) findViewById(R.id.txtSensorTypeLabel);
        m_cTxtSensorTypeValue 		= (TextView) findViewById(R.id.txtSensorTypeValue);
        m_cTxtSensorAddressLabel 	= (TextView) findViewById(R.id.txtSensorAddressLabel);
        m_cTxtSensorAddressValue 	= (TextView) findViewById(R.id.txtSensorAddressValue);
        m_cTxtSensorHeartRateLabel 	= (TextView) findViewById(R.id.txtSensorHeartRateLabel);
        m_cTxtSensorHeartRateValue 	= (TextView) findViewById(R.id.txtSensorHeartRateValue);
        m_cTxtSensorBatteryLabel 	= (TextView) findViewById(R.id.txtSensorBatteryLabel);
        m_cTxtSensorBatteryValue 	= (TextView) findViewById(R.id.txtSensorBatteryValue);
        m_cTxtSensorCadenceLabel 	= (TextView) findViewById(R.id.txtSensorCadenceLabel);
        m_cTxtSensorCadenceValue 	= (TextView) findViewById(R.id.txtSensorCadenceValue);
        
        // If creating or starting the service throws, the message is printed and the activity
        // stays open with no service set.
        try
        {
        	 service = new ServiceManager(this, DataReceiverService.class, m_cIncomingHandler);
             service.start();
        }
        catch( Exception e )
        {
        	System.out.println(e.getMessage());
        }
	}
	
	
	@Override 
	protected void onDestroy()	
	{
		service.stop();
        try
        {
        	service.unbind();
        }
        catch (Throwable t) {}
                
        super.onDestroy();
	}


	/**
	 * Redraws the detail rows from the state and data set carried in each SENSOR_UPDATE bundle;
	 * other message kinds are ignored.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		Bundle 				bundle 	= null;
		SensorState			state 	= null;
		SensorDataSet 		data 	= null;  		
		
		if (msg.what == DataReceiverService.SENSOR_UPDATE )
		{
			bundle = msg.getData();
			
			// These keys must match the ones the service uses when it fills the bundle.
			state = (SensorState) bundle.getSerializable("Sensor State");
        	data = (SensorDataSet) bundle.getSerializable("Sensor Data");
        	
        	// The status text is written on every update, whether or not a data set is present.
        	m_cTxtSensorStatusValue.setText(SensorUtils.getStateAsString(state, this));
        	if ( data != null )
        	{
        		m_cTxtSensorNameLabel.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorNameValue.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorTypeLabel.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorTypeValue.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorAddressLabel.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorAddressValue.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorHeartRateLabel.setVisibility(TextView.VISIBLE);
        		m_cTxtSensorHeartRateValue.setVisibility(TextView.VISIBLE);
        		
        		m_cTxtSensorNameValue.setText(data.getDeviceName());
        		m_cTxtSensorTypeValue.setText(data.getDeviceType());
        		m_cTxtSensorAddressValue.setText(data.getDeviceAddress());
        		// Heart rate is a nullable value; "-" is shown when the sensor gave none.
        		m_cTxtSensorHeartRateValue.setText(( data.getHeartRate() != null ) ? Integer.toString(data.getHeartRate()) : "-");
        		
        		// Cadence and battery rows appear only when the sensor reports them; for example,
        		// a battery level of 85 is shown as "85 %".
        		if ( data.getCadence() != null )
        		{
        			m_cTxtSensorCadenceLabel.setVisibility(TextView.VISIBLE);
	        		m_cTxtSensorCadenceValue.setVisibility(TextView.VISIBLE);	        		
	        		m_cTxtSensorCadenceValue.setText(Integer.toString(data.getCadence()));
        		}
        		else
        		{
        			m_cTxtSensorCadenceLabel.setVisibility(TextView.INVISIBLE);
	        		m_cTxtSensorCadenceValue.setVisibility(TextView.INVISIBLE);	        		
        		}
        		
        		if ( data.getBatteryLevel() != null )
        		{
        			m_cTxtSensorBatteryLabel.setVisibility(TextView.VISIBLE);
	        		m_cTxtSensorBatteryValue.setVisibility(TextView.VISIBLE);	        		
	        		m_cTxtSensorBatteryValue.setText(Integer.toString(data.getBatteryLevel()) + " %");
        		}
        		else
        		{
        			m_cTxtSensorBatteryLabel.setVisibility(TextView.INVISIBLE);
	        		m_cTxtSensorBatteryValue.setVisibility(TextView.INVISIBLE);	        		
        		}
        	}
        	else
        	{
        		// With no data set, every detail row is hidden, including cadence and battery, so
        		// no stale values from an earlier sensor remain.
        		m_cTxtSensorNameLabel.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorNameValue.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorTypeLabel.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorTypeValue.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorAddressLabel.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorAddressValue.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorHeartRateLabel.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorHeartRateValue.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorCadenceLabel.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorCadenceValue.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorBatteryLabel.setVisibility(TextView.INVISIBLE);
        		m_cTxtSensorBatteryValue.setVisibility(TextView.INVISIBLE);
        	}        	
		}
		
		return false;
	}
}
