package org.ixdetix.heartmonitorfree.data;

import java.io.Serializable;

import org.ixdetix.heartmonitorfree.coms.SensorDataSet;

/**
 * Clase que encapsula la sesión actual (workout).
 *
 */
public class WorkoutController implements Serializable {
	/**
	 * Datos de usuario necesarios para el cálculo de kcalorias
	 */
	private float m_fUserWeight = 0.0f;
	private int m_iUserAge = 0;
	private int m_iUserSex = 0;
	private int m_iUserRHR = 0;
	private int m_iUserMHR = 0;
	
	/**
	 * Tiempo transcurrido (en segundos)
	 */
	private int m_iSecondsCounter = 0;
	
	/**
	 * Tiempo en el objetivo (en segundos)
	 */
	private int m_iSecondsInTargetCounter = 0;
	
	/**
	 * Contador de pulsaciones
	 */
	private int m_iHeartBeatCounter = 0;
	
	/**
	 * Contador de valores de ritmo cardiaco
	 */
	private int m_iHeartAvgSum = 0;
	private int m_iHeartInfoCount = 0;
	

	/**
	 * Tiempo necesario (en segundos)
	 */
	private int m_iWorkoutTime = 0;
		
	/**
	 * Id de la sesión actual
	 */
	private long m_lId;
	
	private boolean m_bInitMaxMin = false;
	private int m_iAverageHeartRate = 0;
	private int m_iAverageHeartRate2 = 0;
	private int m_iCalorias = 0;
	private int m_iHeartRatePercentage = 0;
	/**
	 * Tiempo de inicio (en ms)
	 */
	private long m_lStartTime;
	private Integer m_cLastHeartBeat = null;
	private TrainingZone m_cCurrentZone = null;
	private TrainingZoneSet m_cTrainingZones = null;
	private WorkoutActivityType m_cCurrentActivity = null;
	private int m_iMinHeartBeat = 0;
	private int m_iMaxHeartBeat = 0;
	
	/**
	 * The start time is replaced by the current time when initStep runs.
	 */
	public WorkoutController(long lId, long lStartTime) {
		m_lId = lId;
		m_lStartTime = lStartTime;
	}
	
	public void setUserData(int iAge, float fWeight, int iSex, int iRHR, int iMaxHR) {
		m_fUserWeight = fWeight;
		m_iUserAge = iAge;
		m_iUserSex = iSex;
		m_iUserRHR = iRHR;
		m_iUserMHR = iMaxHR;
		
		// A maximum of 0 means unknown and is estimated from age. Example: age 40 gives 208 - 28 =
		// 180.
		if (m_iUserMHR == 0)
			m_iUserMHR = (int)(208.0f - 0.7f * iAge);
	}
	
	public void setWorkoutTime(int iSeconds) {
		m_iWorkoutTime = iSeconds;
	}
	
	public void addTimeInTarget() {
		m_iSecondsInTargetCounter++;
	}
	
	public int getTimeInTarget() {
		return m_iSecondsInTargetCounter;
	}
	
	/**
	 * Each call counts as one elapsed second, whether or not it carries a reading, so call it once
	 * per second after initStep.
	 */
	public void addStep(SensorDataSet data) {
		m_iSecondsCounter++;
		// With no data or no heart rate, the second still counts but the stats are left alone and
		// the last beat is cleared, so getLastBeatValue returns 0.
		if (data != null && data.getHeartRate() != null) {
			// The first reading seeds both min and max, so that the initial 0 never wins as the
			// minimum.
			if (m_bInitMaxMin == false) {
				m_iMinHeartBeat = data.getHeartRate();
				m_iMaxHeartBeat = data.getHeartRate();
				m_bInitMaxMin = true;
			} else {
				m_iMinHeartBeat = Math.min(m_iMinHeartBeat, data.getHeartRate());
				m_iMaxHeartBeat = Math.max(m_iMaxHeartBeat, data.getHeartRate());
			}
			m_cLastHeartBeat = data.getHeartRate();
			m_iHeartBeatCounter += data.getHeartBeatCount();
			m_iHeartAvgSum += data.getHeartRate();
			m_iHeartInfoCount++;
						
			// Tiempo transcurrido en minutos
			final float fMinutes = (float)m_iSecondsCounter / 60;
			// fMinutes is never zero here because the counter was incremented above. Example: 150
			// counted beats over 90 s is 1.5 min, giving 100 bpm.
			m_iAverageHeartRate2 = (int)((float)m_iHeartBeatCounter / fMinutes);

			// Plain mean of the readings, truncated. Example: readings 70, 71 and 73 give 71.
			m_iAverageHeartRate = (int)((float)m_iHeartAvgSum / m_iHeartInfoCount); 
			
			// Calcular porcentaje de ritmo cardiaco
			int iRHR = m_iUserRHR;

			int iCurHR = m_cLastHeartBeat;

			// Share of the range from rest to maximum. Example: rest 60, max 180, current 120
			// gives 0.5, or 50 %. Values below rest clamp to 0, but values above max are not
			// capped, so the result can exceed 100.
			float fPerc = ((float)(iCurHR - iRHR)) / ((float)(m_iUserMHR - iRHR));
			if (fPerc < 0)
				fPerc = 0;
			m_iHeartRatePercentage = (int)(fPerc * 100.0f);
			
			// Calcular kcalorias a partir del ritmo medio
			float fKCal;
			// Sex 0 selects the first formula and any other value the second. Dividing by 4.184
			// turns kJ into kcal. The total is recomputed from the running average for the whole
			// elapsed time, not added up step by step.
			if (m_iUserSex == 0) // Male
				fKCal = ((-55.0969f) + (0.6309f * m_iAverageHeartRate) + (0.1988f * m_fUserWeight) + (0.2017f * m_iUserAge)) / 4.184f * (m_iSecondsCounter / 60.0f);
			else
				fKCal = ((-20.4022f) + (0.4472f * m_iAverageHeartRate) - (0.1263f * m_fUserWeight) + (0.074f * m_iUserAge)) / 4.184f * (m_iSecondsCounter / 60.0f);
			m_iCalorias = (int)Math.max(fKCal, 0);
		} else {
			m_cLastHeartBeat = null;
		}
	}
	
	/**
	 * Inicialización de la clase para calcular variables históricas una vez se recibe el primer valor del sensor
	 */
	public void initStep(SensorDataSet data) {
		// Restarts the clock and the running sums at the first sensor value. Time in target,
		// percentage and calories are not reset here.
		m_lStartTime = System.currentTimeMillis();
		m_iSecondsCounter = 0;
		m_iHeartBeatCounter = 0;
		m_iAverageHeartRate2 = 0;
		m_iHeartAvgSum = 0;
		m_iHeartInfoCount = 0;
		if (data != null) {
			if (data.getHeartRate() != null) {
				m_cLastHeartBeat = data.getHeartRate();
				m_iMinHeartBeat = data.getHeartRate();
				m_iMaxHeartBeat = data.getHeartRate();
				// A missing heart rate leaves min, max and average unchanged and does not clear
				// the last beat.
				m_iAverageHeartRate = data.getHeartRate();

				m_bInitMaxMin = true;
			}
		} else {
			m_cLastHeartBeat = null;
		}
	}
	
	public long getId() {
		return m_lId;
	}
	
	/**
	 * Devuelve el tiempo de inicio de la sesión
	 * @return Tiempo de inicio (en milisegundos)
	 */
	public long getStartTime() {
		return m_lStartTime;
	}
	
	/**
	 * Tiempo transcurrido desde que se inició la sesión (en segundos)
	 */
	public int getTimeInSeconds() {
		return m_iSecondsCounter;
	}
	
	public boolean hasWorkoutTime() {
		return m_iWorkoutTime != 0;
	}
	
	/**
	 * Tiempo restante para finalizar la sesión (en segundos).
	 * Si el tiempo de entrenamiento es indefinido se devuelve el mismo valor que getTimeInSeconds()
	 */
	public int getRemainingTimeInSeconds() {
		// Once elapsed time passes the set workout time, the result goes negative.
		int iSecs = m_iSecondsCounter;
		if (m_iWorkoutTime != 0)
			iSecs = m_iWorkoutTime - iSecs;
		return iSecs;
	}
	
	public int getLastBeatValue() {
		int iValue = 0;
		if (m_cLastHeartBeat != null)
			iValue = m_cLastHeartBeat;
		return iValue;
	}
	
	public int getLastBeatPercentage() {
		return m_iHeartRatePercentage;
	}
	
	public int getHeartBeatCounter() {
		return m_iHeartBeatCounter;
	}
	
	public TrainingZone getCurrentZone() {
		return m_cCurrentZone;
	}
	
	public void setZone(TrainingZone zone) {
		m_cCurrentZone = zone;
	}
	
	public void setTrainingZones(TrainingZoneSet zones) {
		m_cTrainingZones = zones;
	}
	
	public TrainingZoneSet getTrainigZones() {
		return m_cTrainingZones;
	}
	
	public WorkoutActivityType getCurrentActivity() {
		return m_cCurrentActivity;
	}
	
	public void setActivity(WorkoutActivityType act) {
		m_cCurrentActivity = act;
	}
	
	public int getMinHeartBeat() {
		return m_iMinHeartBeat;
	}
	
	public int getMaxHeartBeat() {
		return m_iMaxHeartBeat;
	}
	
	public int getAverageHeartBeat() {
		return m_iAverageHeartRate;
	}
	
	public int getCalorias() {
		return m_iCalorias;
	}
}
