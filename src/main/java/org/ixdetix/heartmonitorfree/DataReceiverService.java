/*
 * Runs a timed workout as a service. A one-second timer sends sensor readings to clients and wakes
 * a background WorkoutTask, which records heart-rate samples and zone and activity events in the
 * database, refreshes a foreground notification and reports progress. Clients control the workout
 * with request messages handled in onReceiveMessage, and replies go out through send. The timer
 * thread and the task thread share m_cWaitLock: each tick calls Notificar, which releases the
 * task's wait. onStartService must run before START_WORKOUT because it sets the database and
 * sensor manager the task uses.
 */
package org.ixdetix.heartmonitorfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.ixdetix.heartmonitorfree.activities.CardioTraining;
import org.ixdetix.heartmonitorfree.activities.R;
import org.ixdetix.heartmonitorfree.activities.WorkoutActivity;
import org.ixdetix.heartmonitorfree.bbdd.DatabaseManager;
import org.ixdetix.heartmonitorfree.coms.SensorManager;
import org.ixdetix.heartmonitorfree.coms.SensorManagerFactory;
import org.ixdetix.heartmonitorfree.data.ActivitiesList;
import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;
import org.ixdetix.heartmonitorfree.data.WorkoutActivityType;
import org.ixdetix.heartmonitorfree.data.WorkoutConfig;
import org.ixdetix.heartmonitorfree.data.WorkoutController;

public class DataReceiverService extends AbstractService {
	
	
	/**
	 * Drives both the sensor broadcast and the workout tick. It is cancelled in onStopService, and
	 * a cancelled Timer cannot be scheduled again.
	 */
	private Timer m_cSensorTimer = new Timer();
	private SensorManager m_cSensorManager = null;
	private DatabaseManager m_cDatabase = null;
	/**
	 * START_WORKOUT replaces this with a fresh task. The other requests are ignored while it is
	 * null.
	 */
	private WorkoutTask m_cWorkoutTask = null;
	/**
	 * Set to a two-digit minimum in onStartService so the notification shows times as hh:mm:ss.
	 */
	private DecimalFormat m_cEnteroFormat = new DecimalFormat();
	/**
	 * Reused for every notification text and cleared at the start of createNotification.
	 */
	private StringBuilder m_cTimeBuilder = new StringBuilder();
	
	
	/**
	 * startForeground and the per-tick notify use the same id, so each update replaces the
	 * foreground notification.
	 */
	private static final int NOTIFICATION_ID = 1234;
	
	/**
	 * Request codes sent by clients and dispatched in onReceiveMessage.
	 */
	public static final int START_WORKOUT = 1;
	public static final int STOP_WORKOUT = 2;
	public static final int WORKOUT_STATUS = 3;
	public static final int PAUSE_WORKOUT = 4;
	public static final int RESTART_WORKOUT = 5;
	public static final int CHANGE_ACTIVITY = 6;
	public static final int CHANGE_RANGE = 7;
	public static final int RECONFIG_SENSOR = 8; 
	public static final int CANCEL_WORKOUT = 9;
	
	/**
	 * Message codes this service sends to clients.
	 */
	public static final int SENSOR_UPDATE = 101;
	public static final int WORKOUT_UPDATE = 102;
	public static final int TTS_CHANGE_TARGET_ZONE = 104;
	
	/**
	 * Workout states reported in WORKOUT_STATUS and WORKOUT_UPDATE messages.
	 */
	public static final int WORKOUT_NONE = 0;
	public static final int WORKOUT_RUN = 1;
	public static final int WORKOUT_PAUSED = 2;
	public static final int WORKOUT_STOPPED = 3;
	public static final int WORKOUT_FINISH = 4;
	public static final int WORKOUT_CANCELED = 5;
	
	/**
	 * Position of the last beat relative to the current zone, carried in TTS_CHANGE_TARGET_ZONE
	 * messages.
	 */
	public static final int IN_TARGET_ZONE = 1;
	public static final int LOWER_TARGET_ZONE = 2;
	public static final int HIGHER_TARGET_ZONE = 3;

	
	/**
	 * Splits elapsed seconds into hours, minutes and seconds through milliseconds. For example,
	 * time 3725 gives 3725000 ms, hours 1, remainder 125000 so minutes 2, seconds 5, and the text
	 * reads "01:02:05".
	 */
	private Notification createNotification(long startTime, int time)
	{
		int hours = (time*1000) / (60 * 60 * 1000);
		int minutes = ((time*1000) % (60 * 60 * 1000)) / (60 * 1000);
		int seconds = (((time*1000) % (60 * 60 * 1000)) % (60 * 1000)) / 1000;
		
		m_cTimeBuilder.setLength(0);
		m_cTimeBuilder.append(getString(R.string.notify_workout_running)).append(' ');
		m_cTimeBuilder.append(m_cEnteroFormat.format(hours)).append(':');
		m_cTimeBuilder.append(m_cEnteroFormat.format(minutes)).append(':');
		m_cTimeBuilder.append(m_cEnteroFormat.format(seconds));
		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CardioTraining.NOTIFICATION_CHANNEL)
		.setSmallIcon(R.drawable.ic_stat_notify_cardio)  
		.setContentTitle("CardioTraining")
		.setWhen(startTime)  
		.setContentText(m_cTimeBuilder.toString());  
		
		
		// Tapping the notification reopens WorkoutActivity with the running task's config and
		// activities. FLAG_UPDATE_CURRENT puts these extras into the existing PendingIntent with
		// request code 0.
		Intent cntInt = new Intent(this, WorkoutActivity.class);
		cntInt.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Bundle bundle = new Bundle();
		if(m_cWorkoutTask != null)
			bundle.putSerializable("Workout Config", m_cWorkoutTask.getConfig());
		if(m_cWorkoutTask != null)
			bundle.putSerializable("Activities", m_cWorkoutTask.getActivities());
		cntInt.putExtras(bundle);
		PendingIntent cntIntPI = PendingIntent.getActivity
		(
				getBaseContext(), 
				0,
				cntInt, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
		);
			 
		notification.setContentIntent(cntIntPI);
		
		return notification.build();
	}
	
	
	public void onCreate() {
		super.onCreate();
	}
	

	/**
	 * Schedules the timer after getting the database and sensor manager. The first tick comes
	 * after one second and ticks repeat every second; each tick sends a sensor update and wakes
	 * any running task.
	 */
	public void onStartService() {
		
		Log.d("Service", "onStartService");
		m_cEnteroFormat.setMinimumIntegerDigits(2);
		
		m_cDatabase = DatabaseManager.getInstance(this);
		m_cSensorManager = SensorManagerFactory.getSystemSensorManager(this);
        
		m_cSensorTimer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				SendSensorMessage();
				if (m_cWorkoutTask != null){
					m_cWorkoutTask.Notificar();
				}
			}
		}, 1000, 1000);
		
	}


	/**
	 * Cancels the timer first so no further ticks wake the task. It then releases the sensor
	 * manager and stops the task so its loop can exit and save.
	 */
	public void onStopService() {
		if (m_cSensorTimer != null)
			m_cSensorTimer.cancel();
		if (m_cSensorManager != null)
			SensorManagerFactory.releaseSystemSensorManager();
		if (m_cWorkoutTask != null)
			m_cWorkoutTask.Stop();
		Log.d("Service", "onStopService");
	}

	
	public void onReceiveMessage(Message msg) {
		
		Log.d("Service", "onReceivemessage");
		switch(msg.what)
		{
		case START_WORKOUT:
		{	
			// setConfig and setActivities must run before execute, because doInBackground reads
			// the fields they set. execute triggers onPreExecute, which starts the foreground
			// notification.
			Bundle recb = msg.getData();
			WorkoutConfig config = (WorkoutConfig)recb.getSerializable("Workout Config");
			ActivitiesList list = (ActivitiesList)recb.getSerializable("Activities");
			m_cWorkoutTask = new WorkoutTask();
			m_cWorkoutTask.setConfig(config);
			m_cWorkoutTask.setActivities(list);
			m_cWorkoutTask.execute();
			break;
		}
		case RECONFIG_SENSOR: {
			// Gets the sensor manager again. The task reads m_cSensorManager on every tick, so it
			// picks up the new one at the next step.
			m_cSensorManager = SensorManagerFactory.getSystemSensorManager(this);
			break;
		}
		case STOP_WORKOUT: {
			if(m_cWorkoutTask != null)
			{
				m_cWorkoutTask.Stop();
			}
			break;
		}
		case CANCEL_WORKOUT: {
			if(m_cWorkoutTask != null)
			{
				m_cWorkoutTask.Cancel();
			}
			break;
		}
		case PAUSE_WORKOUT: {
			if(m_cWorkoutTask != null)
			{
				m_cWorkoutTask.Pause();
			}
			break;
		}
		case RESTART_WORKOUT: {
			if(m_cWorkoutTask != null)
			{
				m_cWorkoutTask.Resume();
			}
			break;
		}
		case CHANGE_ACTIVITY: {
			if(m_cWorkoutTask != null){
				Bundle recb = msg.getData();
				WorkoutActivityType activity = (WorkoutActivityType)recb.getSerializable("Activity");
				m_cWorkoutTask.changeActivityEvent(activity);
			}
			break;
		}
		case CHANGE_RANGE: {
			if(m_cWorkoutTask != null){
				Bundle recb = msg.getData();
				TrainingZone range = (TrainingZone)recb.getSerializable("Training Zone");
				m_cWorkoutTask.changeRangeEvent(range);
			}

			break;
		}
		// Reports WORKOUT_NONE both when there is no task and after Stop or Cancel, so a finished
		// task reads as no workout.
		case WORKOUT_STATUS:
		{
			Message retmsg = Message.obtain();
			Bundle bundle = new Bundle();
			if(m_cWorkoutTask == null || m_cWorkoutTask.isStop()) {
				bundle.putInt("WorkoutStatus", WORKOUT_NONE);				
			} else {
				bundle.putInt("WorkoutStatus", m_cWorkoutTask.getWorkoutState());
			}
			retmsg.setData(bundle);
			retmsg.what = WORKOUT_STATUS;
			send(retmsg);
			break;
		}
		}
		
	}
	
	
	
	/**
	 * Pause, resume and the final message pass null for workout, so those messages carry only the
	 * status and the TTS flag.
	 */
	private synchronized void SendWorkoutMessage(WorkoutController workout, int workoutStatus, boolean ttsInterval)
    {
		Bundle bundle = new Bundle();
		if(workout != null){
			bundle.putSerializable("Workout Data", workout);
		}
		bundle.putInt("Workout Status", workoutStatus);
		bundle.putBoolean("TTS Interval", ttsInterval);
		Message msg = Message.obtain();
		msg.setData(bundle);
		msg.what = WORKOUT_UPDATE;
		send(msg);
    }
	
	private synchronized void SendTtsEnterTargetChangeMessage(int state) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putInt("TTS Change Zone", state);
		msg.setData(bundle);
		msg.what = TTS_CHANGE_TARGET_ZONE;
		send(msg);
	}
	
	/**
	 * Without a sensor manager the bundle stays empty, but the message is still sent so clients
	 * keep getting one message per tick.
	 */
	private synchronized void SendSensorMessage()
    {
		Bundle bundle = new Bundle();
		if(m_cSensorManager != null){
			bundle.putSerializable("Sensor State", m_cSensorManager.getSensorState());
			bundle.putSerializable("Sensor Data", m_cSensorManager.getSensorDataSet());
		}
		Message msg = Message.obtain();
		msg.setData(bundle);
		msg.what = SENSOR_UPDATE;
		send(msg);
    }
	
	/**
	 * Holds one workout from start to finish. The message thread changes its state through the
	 * public methods, and doInBackground applies those changes on the next tick.
	 */
	private class WorkoutTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Set by Stop and Cancel; doInBackground leaves its loop once the current pass ends.
		 */
		private boolean m_bStop = false;
		private long m_lStartTime = 0;
		private WorkoutController m_cCurrentWorkout = null;
		/**
		 * This flag and m_bChangeActivity are set from the message thread and are cleared only
		 * after a running tick has stored the event.
		 */
		private boolean m_bChangeRange = false;
		private boolean m_bChangeActivity = false;
		private Object m_cWaitLock = new Object();
		private int m_iState = WORKOUT_NONE;
		/**
		 * Duration in minutes taken from the config; doInBackground multiplies it by 60.
		 */
		private int m_iWorkoutTime = 0;
		private TrainingZone m_cCurrentZone = null;
		private TrainingZoneSet m_cTrainingZones = null;
		private WorkoutActivityType m_cCurrentActivity = null;
		private ActivitiesList m_cActivities;
		private WorkoutConfig m_cConfig;
		private boolean m_bCancel = false;
		/**
		 * Starts at 0, which matches no zone constant, so the first TTS check always records a
		 * change but announces nothing.
		 */
		private int m_iLastZone = 0;
		
		private boolean m_bTtsEnabled = false;
		/**
		 * Ticks between spoken summaries: the preference in minutes times 60. A value of 0
		 * disables the summaries.
		 */
		private int m_iTtsInterval = 0;
		private int m_iTtsCount = 0;
		private boolean m_bTtsEnterExitTarget = false;
		/**
		 * Minimum number of ticks between two zone-change announcements.
		 */
		private int m_iTtsTestRhythmInterval = 10;
		private int m_iTtsTestRhythmCount = 0;
		
		public ActivitiesList getActivities() {
			return m_cActivities;
		}

		public void setActivities(ActivitiesList cActivities) {
			m_cActivities = cActivities;
		}

		/**
		 * Takes the initial zone from the zone set by its id, so the zone object used comes from
		 * m_cTrainingZones.
		 */
		public void setConfig(WorkoutConfig cConfig) {
			m_cConfig = cConfig;
			m_iWorkoutTime = m_cConfig.getDuracion();
			m_cCurrentZone = m_cConfig.getTrainingZonesSet().getZone(
					m_cConfig.getInicialZone().getId());
			m_cCurrentActivity = m_cConfig.getInicialActivity();
			m_cTrainingZones = m_cConfig.getTrainingZonesSet();
		}
		
		public WorkoutConfig getConfig(){
			return m_cConfig;
		}	
		
		public int getWorkoutState() {
			return m_iState;
		}
		
		/**
		 * notify wakes the waiting task. If the task is not waiting at that moment the signal is
		 * lost, and the loop resumes on the next tick.
		 */
		public void Notificar(){
			synchronized(m_cWaitLock){
				m_cWaitLock.notify();
			}	
		}
		public boolean isStop(){
			return m_bStop;
		}
		
		/**
		 * The loop finishes its current pass before exiting, and the workout is then saved as
		 * completed.
		 */
		public void Stop(){
			m_bStop = true;
			m_iState = WORKOUT_STOPPED;
			Notificar();
		}
		
		/**
		 * Same as Stop, but m_bCancel makes endWorkout receive false and the final state
		 * WORKOUT_CANCELED.
		 */
		public void Cancel(){
			m_bStop = true;
			m_bCancel = true;
			m_iState = WORKOUT_STOPPED;
			Notificar();
		}
		
		/**
		 * Only a running workout can pause. While paused the loop still wakes every tick but
		 * records nothing and sends updates with the paused state.
		 */
		public void Pause(){
			if (m_iState == WORKOUT_RUN){
				m_iState = WORKOUT_PAUSED;
				SendWorkoutMessage(null, WORKOUT_PAUSED, false);
			}
		}
		public void Resume(){
			if (m_iState == WORKOUT_PAUSED){
				m_iState = WORKOUT_RUN;
				SendWorkoutMessage(null, WORKOUT_RUN, false);

			}
		}
		public void changeActivityEvent(WorkoutActivityType activity){
			if (activity != null){
				m_cCurrentActivity = activity;
				m_bChangeActivity = true;
			}
		}
		public void changeRangeEvent(TrainingZone newRange){
			m_cCurrentZone = newRange;
			m_bChangeRange = true;
		}

		/**
		 * Runs on the main thread after doInBackground returns and removes the foreground
		 * notification.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			stopForeground(true);
		}
		
		/**
		 * A malformed interval preference falls back to the resource default. Both countdowns
		 * restart from their full interval.
		 */
		private void readTtsConfig() {
			SharedPreferences p = getSharedPreferences("Preferencias", MODE_PRIVATE);
 			m_bTtsEnabled = p.getBoolean(getString(R.string.key_settings_tts_enabled), 
					Boolean.parseBoolean(getString(R.string.default_settings_tts_enabled)));
			try {
				m_iTtsInterval = Integer.parseInt(p.getString(getString(R.string.key_settings_tts_interval), 
						getString(R.string.default_settings_tts_interval))) * 60;
			} catch (Exception e) {
				m_iTtsInterval = Integer.parseInt(getString(R.string.default_settings_tts_interval)) * 60;
			}
			m_iTtsCount = m_iTtsInterval;
			m_bTtsEnterExitTarget = p.getBoolean(getString(R.string.key_settings_tts_enter_exit_target), 
					Boolean.parseBoolean(getString(R.string.default_settings_tts_enter_exit_target)));
			m_iTtsTestRhythmCount = m_iTtsTestRhythmInterval;
		}
		
		/**
		 * Turns commas into periods, and if several periods remain it keeps only the last one as
		 * the decimal point. For example, "1.234,5" becomes "1.234.5", the part before the last
		 * period becomes "1234", and the result is "1234.5"; "72,5" simply becomes "72.5".
		 */
		private String getDecimalValueString(String value)
		{
			String trimvalue = value.replace(',', '.');
			int posdecimalperiod = trimvalue.lastIndexOf('.');
			int posperiod = trimvalue.indexOf('.');
			if ((posdecimalperiod != -1) && 
				(posdecimalperiod != posperiod))
			{
				String decimal = trimvalue.substring(posdecimalperiod+1, trimvalue.length());
				trimvalue = trimvalue.substring(0, posdecimalperiod).replace(".", "");
				trimvalue += '.'; 
				trimvalue += decimal;
			}
			
			return trimvalue;
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean ttsProcess = false;
			// A freshly created task always has no workout yet, so this setup runs once before the
			// loop.
			if(m_cCurrentWorkout == null)
			{
				m_lStartTime = System.currentTimeMillis();
				long id = m_cDatabase.initWorkout(m_lStartTime);
				m_cCurrentWorkout = new WorkoutController(id, m_lStartTime);
				
				// Converts the duration from minutes to seconds.
				m_cCurrentWorkout.setWorkoutTime(m_iWorkoutTime * 60);
				m_cCurrentWorkout.setTrainingZones(m_cTrainingZones);

				SharedPreferences p = getSharedPreferences("Preferencias", MODE_PRIVATE); 
				int sex = Integer.parseInt(p.getString(getString(R.string.key_settings_user_sex), getString(R.string.default_user_sex_value)));
				// Age, resting and maximum rates start at the resource defaults, so a parse
				// failure in the try blocks below keeps the default.
				int age = Integer.parseInt(getString(R.string.default_user_age_value));
				int rhr = Integer.parseInt(getString(R.string.default_user_rhr_value));
				int mhr = Integer.parseInt(getString(R.string.default_user_mhr_value));
				float weight;
				
				try
				{
					age = Integer.parseInt(p.getString(getString(R.string.key_settings_user_age), getString(R.string.default_user_age_value)));
				}
				catch(Exception e) {}
				try
				{
					rhr = Integer.parseInt(p.getString(getString(R.string.key_settings_user_RHR), getString(R.string.default_user_rhr_value)));
				}
				catch(Exception e) {}
				try
				{
					mhr = Integer.parseInt(p.getString(getString(R.string.key_settings_user_MHR), getString(R.string.default_user_mhr_value)));
				}
				catch(Exception e) {}
				
				String sweigth = getDecimalValueString(p.getString(getString(R.string.key_settings_user_weight), getString(R.string.default_user_weight_value)));
				// Falls back to the default weight when the stored value is empty.
				if (sweigth == null || sweigth.equals("")) sweigth = getString(R.string.default_user_weight_value);
				weight = Float.parseFloat(sweigth);
				
				m_cCurrentWorkout.setUserData(age, weight, sex, rhr, mhr);

				readTtsConfig();
				
				m_cCurrentWorkout.setActivity(m_cCurrentActivity);
				
				// The initial activity and zone are stored as events at time 0.
				if(m_cCurrentActivity != null) m_cDatabase.insertActivityEvent(
						m_cCurrentWorkout.getId(), 
						0, 
						m_cCurrentActivity.getId());
				
				m_cCurrentWorkout.setZone(m_cCurrentZone);
				
				if(m_cCurrentZone != null) m_cDatabase.insertRangeEvent(
						m_cCurrentWorkout.getId(), 
						0, 
						m_cCurrentZone.getMinRate(), 
						m_cCurrentZone.getMaxRate(),
						m_cCurrentZone.getColor());
				// Seeds the workout with the current sensor data. The first beat is then stored
				// immediately, so the record starts with a sample.
				m_cCurrentWorkout.initStep((m_cSensorManager != null) 
						? m_cSensorManager.getSensorDataSet()
						: null);
					
				m_iState = WORKOUT_RUN;
				m_cDatabase.insertBeat(
						m_cCurrentWorkout.getId(), 
                        m_cCurrentWorkout.getTimeInSeconds(), 
                        m_cCurrentWorkout.getLastBeatValue());
			}
			
			while(!m_bStop)
			{
				synchronized(m_cWaitLock){
					try{
						// Woken by each timer tick. Stop and Cancel also call Notificar so the
						// loop can notice m_bStop.
						m_cWaitLock.wait();
					}catch(Exception cE){
						cE.printStackTrace();
					}
				}
				
				Log.d("Service","Update workout");
				
				if((m_cCurrentWorkout != null) && (m_iState == WORKOUT_RUN))
				{
					m_cCurrentWorkout.addStep((m_cSensorManager != null)
							? m_cSensorManager.getSensorDataSet()
							: null);
					
					m_cDatabase.insertBeat(
							m_cCurrentWorkout.getId(), 
                            m_cCurrentWorkout.getTimeInSeconds(), 
                            m_cCurrentWorkout.getLastBeatValue());
					if(m_cCurrentZone != null)
					{
						
						// A zone with id 0 counts every beat as in target; otherwise
						// checkHeartRate must return 0. Zone 0 is also excluded from the zone
						// announcements below.
						if (m_cCurrentZone.getId() == 0
							|| m_cCurrentZone.checkHeartRate(m_cCurrentWorkout.getLastBeatValue()) == 0)
						m_cCurrentWorkout.addTimeInTarget();			
					}
							
					// Pending zone or activity changes are applied after the beat is stored and
					// are stamped with the current workout time.
					if(m_bChangeRange)
					{
						m_cCurrentWorkout.setZone(m_cCurrentZone);
						m_cDatabase.insertRangeEvent(
								m_cCurrentWorkout.getId(), 
                                m_cCurrentWorkout.getTimeInSeconds(),
                                m_cCurrentZone.getMinRate(), 
                                m_cCurrentZone.getMaxRate(),
                                m_cCurrentZone.getColor());
						m_bChangeRange = false;
					}
					if(m_bChangeActivity)
					{
						m_cCurrentWorkout.setActivity(m_cCurrentActivity);
						m_cDatabase.insertActivityEvent(
								m_cCurrentWorkout.getId(), 
                                m_cCurrentWorkout.getTimeInSeconds(), 
                                m_cCurrentActivity.getId());
						
						m_bChangeActivity = false;
					}
					
					if(m_cCurrentWorkout.hasWorkoutTime())
					{
						// Stop only sets the flag, so this pass still sends its notification and
						// update before the loop ends.
						if(m_cCurrentWorkout.getRemainingTimeInSeconds() <= 0){
							Stop();
						}
					}
					((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(
							NOTIFICATION_ID, 
							createNotification(m_lStartTime, m_cCurrentWorkout.getTimeInSeconds()));

					if (m_bTtsEnabled) {
						// The countdown decrements only when an interval is set. With an interval
						// of 300, ttsProcess becomes true on every 300th running tick and travels
						// in the WORKOUT_UPDATE message.
						if (m_iTtsInterval > 0 && --m_iTtsCount == 0) {
							m_iTtsCount = m_iTtsInterval;
							ttsProcess = true;
						} else {
							ttsProcess = false;
						}
						if (m_bTtsEnterExitTarget && 
								m_cCurrentZone != null && m_cCurrentZone.getId() != 0) {
							// The cooldown counts down once per tick and stops at 0.
							if (--m_iTtsTestRhythmCount < 0)
								m_iTtsTestRhythmCount = 0;
							int currZoneRate = 
									m_cCurrentZone.checkHeartRate(m_cCurrentWorkout.getLastBeatValue());
							// Maps the sign of checkHeartRate to a zone: negative is below,
							// positive is above, and zero is inside.
							int currZone = (currZoneRate < 0) 
									? LOWER_TARGET_ZONE 
											: ((currZoneRate > 0) 
													? HIGHER_TARGET_ZONE 
															: IN_TARGET_ZONE);
							// Announces only moves into or out of the target zone, and only after
							// the cooldown. A direct jump between below and above, or the first
							// reading from 0, is silent but still restarts the cooldown.
							// m_iLastZone updates every tick, so a change that happens during the
							// cooldown is absorbed and not announced later.
							if (currZone != m_iLastZone &&
								m_iTtsTestRhythmCount == 0)
							{	
								if (currZone == IN_TARGET_ZONE && m_iLastZone == LOWER_TARGET_ZONE)
								{
									SendTtsEnterTargetChangeMessage(IN_TARGET_ZONE);
								}
								else if (currZone == IN_TARGET_ZONE && m_iLastZone == HIGHER_TARGET_ZONE)
								{
									SendTtsEnterTargetChangeMessage(IN_TARGET_ZONE);
								}
								else if (currZone == LOWER_TARGET_ZONE && m_iLastZone == IN_TARGET_ZONE)
								{
									SendTtsEnterTargetChangeMessage(LOWER_TARGET_ZONE);
								}
								else if (currZone == HIGHER_TARGET_ZONE && m_iLastZone == IN_TARGET_ZONE)
								{
									SendTtsEnterTargetChangeMessage(HIGHER_TARGET_ZONE);
								}
								m_iTtsTestRhythmCount = m_iTtsTestRhythmInterval;
							}
							m_iLastZone = currZone;
						}
					} else {
						ttsProcess = false;
					}
				}
				// Sent on every tick, including paused ones, so clients always receive the current
				// state.
				if (m_cCurrentWorkout != null)
					SendWorkoutMessage(m_cCurrentWorkout, m_iState, ttsProcess);
			}
			if (m_cCurrentWorkout != null)
			{
				// Saves the workout, then replaces the stopped state with WORKOUT_FINISH or
				// WORKOUT_CANCELED for the final message.
				m_cDatabase.endWorkout(m_cCurrentWorkout, !m_bCancel);
				m_cCurrentWorkout = null;
				m_iState = WORKOUT_FINISH;
				if (m_bCancel)
					m_iState = WORKOUT_CANCELED;
				SendWorkoutMessage(null, m_iState, false);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs before the background work, when m_lStartTime is still 0. The first running
			// tick's notify replaces this notification with the real start time. From API 34 on,
			// the connected-device service type is passed as well.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			{
				startForeground(NOTIFICATION_ID, 
					createNotification(m_lStartTime, 0),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
			}
			else
			{
				startForeground(NOTIFICATION_ID, 
						createNotification(m_lStartTime, 0));
			}
		}
		
		
	}
	
}
