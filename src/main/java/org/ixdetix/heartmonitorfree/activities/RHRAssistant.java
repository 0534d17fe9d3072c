/*
 * Measures a resting heart rate over a half-minute window from sensor updates sent by
 * DataReceiverService through a ServiceManager. The start button stays disabled until the first
 * update with a data set arrives. Pressing it arms a capture, and the next update records the
 * start time. Each later update adds its beats and scales them to beats per minute. Past half a
 * minute, finishCapture(false) marks the result final, and onBackPressed returns it under the
 * "RHR" extra with RESULT_OK; any other exit returns RESULT_CANCELED.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.ixdetix.heartmonitorfree.AbstractActivity;
import org.ixdetix.heartmonitorfree.DataReceiverService;
import org.ixdetix.heartmonitorfree.ServiceManager;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet;
import org.ixdetix.heartmonitorfree.coms.SensorDataSet.SensorState;
import org.ixdetix.heartmonitorfree.coms.SensorUtils;

public class RHRAssistant extends AbstractActivity 
{
	private TextView 				m_cTxtRHR						= null;
	private TextView				m_cTxtPulsaciones				= null;
	private TextView				m_cTxtPulsacionesLabel			= null;
	private Button					m_cBtnInicio					= null;
	private ProgressBar				m_cPrgBar						= null;
	private TextView				m_cTxtSensorStatus				= null;		
	private TextView				m_cTxtSensorName				= null;
	private ServiceManager 			service							= null;
	/**
	 * Beats summed since m_lStartTimeTs; reset to zero on the update that starts a capture.
	 */
	private int						m_iHeartBeatCount				= 0;
	/**
	 * Beats per minute scaled from m_iHeartBeatCount over the elapsed minutes; handed back to the
	 * caller only when m_bFinish is true.
	 */
	private int						m_iRestHeartRate				= 0;
	/**
	 * Wall-clock start of the running capture in milliseconds; zero means no capture is running,
	 * and handleMessage accumulates only while it is non-zero.
	 */
	private long 					m_lStartTimeTs					= 0;
	/**
	 * Set by the button to arm a capture; counting waits for the next sensor update.
	 */
	private boolean					m_bInit							= false;
	/**
	 * True only after a capture has run past half a minute; a cancel leaves it false.
	 */
	private boolean					m_bFinish						= false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features have to be requested before any content view is set, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rhr_assistant_layout);
		
	 	m_cTxtRHR 					= (TextView) findViewById(R.id.txtRHRARHR);
	 	m_cTxtPulsaciones 			= (TextView) findViewById(R.id.txtRHRABeats);
	 	m_cTxtPulsacionesLabel		= (TextView) findViewById(R.id.txtRHRAPulsacionesLabel);
	 	m_cBtnInicio 				= (Button) findViewById(R.id.btnRHRAIniciar);
	 	m_cPrgBar					= (ProgressBar) findViewById(R.id.progRHRAAssistant);
	 	m_cTxtSensorStatus			= (TextView) findViewById(R.id.txtSensorStatus);
	 	m_cTxtSensorName 			= (TextView) findViewById(R.id.txtSensorName);
	 	
	 	// Result views stay hidden until a capture reports its first figures.
	 	m_cTxtPulsaciones.setVisibility(TextView.INVISIBLE);
	 	m_cTxtPulsacionesLabel.setVisibility(TextView.INVISIBLE);
	 	m_cTxtRHR.setVisibility(TextView.INVISIBLE);
	 	m_cTxtSensorStatus.setVisibility(TextView.INVISIBLE);
	 	m_cTxtSensorName.setVisibility(TextView.INVISIBLE);
	 	
	 	Typeface	cFont = Typeface.createFromAsset(getAssets(), "fonts/ds-digit.ttf"); 
	 	m_cTxtSensorStatus.setTypeface(cFont);
	 	m_cTxtSensorName.setTypeface(cFont);
	 	
	 	m_cBtnInicio.setOnClickListener(new View.OnClickListener() 
	 	{
			@Override
			public void onClick(View v) 
			{		
				// The first press arms the capture. A press while armed or capturing cancels
				// through finishCapture(true). After a finished capture m_bInit is false again, so
				// pressing re-arms and clears m_bFinish.
				if ( m_bInit == false )
				{
					m_bInit 	= true;
					m_bFinish 	= false;
					m_cBtnInicio.setText(getResources().getString(R.string.str_cancel));		
		    		m_cBtnInicio.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_red));
				}
				else
					finishCapture(true);						
			}
		});

	 	// Bloqueamos el botón de inicio
	 	m_cBtnInicio.setEnabled(false);
	 		 	
	 	// Sensor updates are delivered to the inherited m_cIncomingHandler; the service is stopped
	 	// and unbound in onDestroy.
	 	service = new ServiceManager(this, DataReceiverService.class, m_cIncomingHandler);
        service.start();	 	
	}

	@Override
	public void onBackPressed() 
	{
		// A result is returned only when a capture completed; otherwise the caller gets
		// RESULT_CANCELED.
		if ( m_bFinish == true )
		{
			Intent	data = new Intent();
			Bundle 	extras = new Bundle();
			
			extras.putInt("RHR", m_iRestHeartRate);
			
			data.putExtras(extras);
			
			setResult(RESULT_OK, data);
		}
		else
			setResult(RESULT_CANCELED, new Intent());
		
		this.finish();
	}
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		Bundle 				bundle 	= null;
		SensorState			state 	= null;
		SensorDataSet 		data 	= null;
		
		if (msg.what == DataReceiverService.SENSOR_UPDATE )
		{
			bundle = msg.getData();
			
			state = (SensorState) bundle.getSerializable("Sensor State");
        	data = (SensorDataSet) bundle.getSerializable("Sensor Data");
        	
        	// The status view is hidden whenever the update carries no state.
        	if ( ( state != null ) &&
        		 ( m_cTxtSensorStatus != null ) )
        	{
	        	m_cTxtSensorStatus.setVisibility(TextView.VISIBLE);
	        	m_cTxtSensorStatus.setText(SensorUtils.getStateAsString(state, this));
        	}
        	else
        		m_cTxtSensorStatus.setVisibility(TextView.INVISIBLE);
        	
        	if ( data != null )
        	{
        		// Activamos el botón de inicio
        		m_cBtnInicio.setEnabled(true);
        		m_cTxtSensorName.setText(data.getDeviceName());
        		
        		// The update that starts a capture only stamps the time, so its beats are not
        		// counted.
        		if ( m_bInit && ( m_lStartTimeTs == 0 ) )
        		{
        			m_iHeartBeatCount 	= 0;
        			m_lStartTimeTs 		= System.currentTimeMillis();
        		}
        		else if ( m_lStartTimeTs != 0 )
        		{
        			int iBeats 	= data.getHeartBeatCount();
        			m_iHeartBeatCount += iBeats;
        			
        			m_cTxtPulsaciones.setVisibility(TextView.VISIBLE);
    			 	m_cTxtPulsacionesLabel.setVisibility(TextView.VISIBLE);
    			 	m_cTxtRHR.setVisibility(TextView.VISIBLE);
    			 					
	     			// Example: 15000 ms gives fTiempo 0.25 minutes; with 18 beats, the rate is 18
	     			// / 0.25 = 72 and the progress is 100 * 0.25 / 0.5 = 50.
	     			int		iDifTs 	= (int) (System.currentTimeMillis() - m_lStartTimeTs);	     	
	     			float	fTiempo = ((float)iDifTs) / ((float)(1000 * 60 ));
	     			
	     			m_iRestHeartRate = (int) ((float)m_iHeartBeatCount / fTiempo);
	     			// Progress reaches 100 at 0.5 minutes, that is, 30 seconds.
	     			m_cPrgBar.setProgress((int)(((float)100 * fTiempo) / (float)0.5 ));
	     			
	     			// m_cTxtRHR shows the raw beat count and m_cTxtPulsaciones shows the formatted
	     			// rate.
	     			m_cTxtRHR.setText(Integer.toString(m_iHeartBeatCount));
	     			m_cTxtPulsaciones.setText(getResources().getString(R.string.rhr_rhr, Integer.toString(m_iRestHeartRate)));
	     			
        			// The test is strictly over 0.5 minutes; the last figures stay on screen
        			// because finishCapture does not hide them.
        			if ( fTiempo > 0.5 )        			
	     				finishCapture( false );        				        			
        		}	
        	}
		}
		
		return false;
	}	
	
	private void finishCapture( boolean cancel )
	{
		// A cancel leaves m_bFinish false, so Back then reports RESULT_CANCELED.
		m_bFinish 	= !cancel;
		m_bInit 	= false;
		// Zeroing the start time stops accumulation in handleMessage until the button arms a new
		// capture.
		m_lStartTimeTs = 0;
		m_cBtnInicio.setBackgroundDrawable(getResources().getDrawable(R.drawable.custom_button_green));
		m_cBtnInicio.setText(getResources().getString(R.string.str_start));	
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Cargamos preferencias del dispositivo
		SharedPreferences prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);		
		String strDeviceName = prefs.getString(getString(R.string.key_settings_sensor_name), "");
		
		// The stored sensor name is shown only when it is non-empty; otherwise the view stays as
		// it was.
		if ( !strDeviceName.equals(""))
		{
			m_cTxtSensorName.setVisibility(TextView.VISIBLE);
			m_cTxtSensorName.setText(strDeviceName);
		}
	}

	@Override
	protected void onDestroy() 
	{	
		// Exceptions from unbind are swallowed so that super.onDestroy still runs.
		service.stop();
        try
        {
        	service.unbind();
        }
        catch (Throwable t) {}
		
		super.onDestroy();
	}	
}
