/*
 * Holds one recorded session: a list of (second, heart rate) points, activity and zone change
 * events, and summary figures set from outside. analyzeWorkout turns the change events into time
 * spans and splits the points into consecutive runs that are inside or outside the zone in force
 * at each second. The point lists are transient and are written by hand through writePoints and
 * readPoints, so each writeObject/readObject pair must keep the same order of writes and reads.
 */
package org.ixdetix.heartmonitorfree.data;

import android.graphics.Point;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.ixdetix.heartmonitorfree.activities.R;

/**
 * Datos de una sesión concreta
 *
 */
public class WorkoutData implements Serializable {
	/**
	 * A run of consecutive beat points that are all inside or all outside the zone range. The
	 * point where the state flips closes this run and also opens the next one, so adjacent runs
	 * share one point.
	 */
	public class AnalyzeWorkoutData implements Serializable {
		public int m_iStartTime = 0;
		public int m_iEndTime = 0;
		public boolean m_bHeartRateOK = false;
		private transient ArrayList<Point> m_cListaValues = new ArrayList<Point>();

		/**
		 * Default fields go first, then the points as a count followed by x,y pairs; readObject
		 * reads them back in exactly this order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			writePoints(out, m_cListaValues);
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			m_cListaValues = readPoints(in);
		}
		
		public void addValue(Point p) {
			// Stores a copy, so later changes to the caller's Point do not alter the stored list.
			m_cListaValues.add(new Point(p.x, p.y));
		}
		
		public ArrayList<Point> getValues() {
			return m_cListaValues;
		}
		
		/**
		 * Both times are x values (seconds) from the beat list, so a run holding a single point
		 * has a duration of 0.
		 */
		public int getDuracion() {
			return m_iEndTime - m_iStartTime;
		}
	}
	
	public class SelectedZone implements Serializable {
		public int m_iStartTime = 0;
		public int m_iEndTime = 0;
		public int m_iMinRate = 0;
		public int m_iMaxRate = 0;
		public int m_iColor = 0;		
	}
	
	public class SelectedActivity implements Serializable {
		public int m_iStartTime = 0;
		public int m_iEndTime = 0;
		public WorkoutActivityType m_cActivity;
	}
	
	
	private long m_lId = 0;
	private String m_sNombre = "";
	private transient ArrayList<Point> m_cListaBeats = new ArrayList<Point>(); // Point is not serializable: see writeObject
	private int m_iDuracion = 0; // Medida en segundos!
	private long m_lInitTime = 0; // Timestamp!
	/**
	 * Events are appended in the order they are added. getZoneChange takes the last entry in list
	 * order whose time is not after the given second, so with ascending times that entry is the
	 * zone in force at that second.
	 */
	private ArrayList<ActivityChange> m_cActivityChanges = new ArrayList<ActivityChange>();
	private ArrayList<ZoneChange> m_cZoneChanges = new ArrayList<ZoneChange>();
	private ArrayList<SelectedZone> m_cSelectedZones = new ArrayList<SelectedZone>();
	private ArrayList<SelectedActivity> m_cSelectedActivities = new ArrayList<SelectedActivity>();
	private ArrayList<AnalyzeWorkoutData> m_cAnalyzeData = new ArrayList<AnalyzeWorkoutData>();
	private int m_iMinHeartBeat = 0;
	private int m_iMaxHeartBeat = 0;
	private int m_iAvgHeartBeat = 0;
	private int m_iCalorias = 0;
	private boolean m_bSelectedWorkout = false;
	private String m_sNotas = "";
	
	public WorkoutData(long lId, String sNombre, long lInitTime) {
		m_lId = lId;
		m_sNombre = sNombre;
		m_lInitTime = lInitTime;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writePoints(out, m_cListaBeats);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		m_cListaBeats = readPoints(in);
	}

	/**
	 * Writes a size prefix, then each point's x and y as ints; three points take 1 + 6 ints.
	 */
	private static void writePoints(ObjectOutputStream out, ArrayList<Point> points) throws IOException {
		out.writeInt(points.size());
		for (Point p : points) {
			out.writeInt(p.x);
			out.writeInt(p.y);
		}
	}

	private static ArrayList<Point> readPoints(ObjectInputStream in) throws IOException {
		ArrayList<Point> points = new ArrayList<Point>();
		// A count of zero or less yields an empty list. Java evaluates arguments left to right, so
		// the first readInt becomes x, matching the write order.
		for (int n = in.readInt(); n > 0; n--)
			points.add(new Point(in.readInt(), in.readInt()));
		return points;
	}
	
	public long getId() {
		return m_lId;
	}
	
	public String getNombre() {
		return m_sNombre;
	}
	
	public void setNombre(String sNombre) {
		m_sNombre = sNombre;
	}
	
	public void addBeat(int iSecond, int iBeatRate) {
		m_cListaBeats.add(new Point(iSecond, iBeatRate));
	}
	
	public ArrayList<Point> getBeats() {
		return m_cListaBeats;
	}
	
	public int getDuracion() {
		return m_iDuracion;
	}
	
	public void setDuracion(int iDuration) {
		m_iDuracion = iDuration;
	}
	
	public long getInitTime() {
		return m_lInitTime;
	}
	
	public ArrayList<ActivityChange> getActivityChanges() {
		return m_cActivityChanges;
	}
	
	public void addActivityEvent(int iTime, int iId) {
		ActivityChange data = new ActivityChange();
		data.m_iChangeTime = iTime;
		data.m_iActivity = iId;
		m_cActivityChanges.add(data);
	}
	
	/**
	 * Returns each activity id once, in first-seen order; changes 2, 5, 2 give [2, 5]. contains
	 * compares the boxed Integers by value.
	 */
	public ArrayList<Integer> getDistinctActivities() {
		ArrayList<Integer> cListaIds = new ArrayList<Integer>();
		for (ActivityChange data : m_cActivityChanges) {
			if (cListaIds.contains(data.m_iActivity) == false)
				cListaIds.add(data.m_iActivity);
		}
		return cListaIds;
	}
	
	public ArrayList<ZoneChange> getZoneChange() {
		return m_cZoneChanges;
	}
	
	public void addZoneEvent(int iChangeTime, int iMinRate, int iMaxRate, int iColor) {
		ZoneChange data = new ZoneChange();
		data.m_iChangeTime = iChangeTime;
		data.m_iMinRate = iMinRate;
		data.m_iMaxRate = iMaxRate;
		data.m_iColor = iColor;
		m_cZoneChanges.add(data);
	}
	
	/**
	 * Returns null when no change is at or before iTime; for example, a single change at second 10
	 * gives null for second 5.
	 */
	private ZoneChange getZoneChange(int iTime) {
		ZoneChange result = null;
		
		for (ZoneChange data : m_cZoneChanges) {
			if (data.m_iChangeTime <= iTime)
				result = data;
		}
		
		return result;
	}
	
	public ArrayList<SelectedZone> getSelectedZones() {
		return m_cSelectedZones;
	}
	
	public ArrayList<SelectedActivity> getSelectedActivities() {
		return m_cSelectedActivities;
	}
	
	public ArrayList<AnalyzeWorkoutData> getAnalyzeData() {
		return m_cAnalyzeData;
	}
	
	/**
	 * Linear search by id. No match returns null, which leaves the SelectedActivity built in
	 * analyzeWorkout without an activity.
	 */
	public WorkoutActivityType getActivity(ArrayList<WorkoutActivityType> listaTempl, int iId) {
		WorkoutActivityType actResult = null;
		for (WorkoutActivityType act : listaTempl) {
			if (act.getId() == iId) {
				actResult = act;
				break;
			}
		}
		return actResult;
	}
	
	/**
	 * Clears and rebuilds all three derived lists on each call, so it can be run again after new
	 * beats or events are added.
	 */
	public void analyzeWorkout(ArrayList<WorkoutActivityType> listaTempl) {
		AnalyzeWorkoutData data = null;
		SelectedZone zData = null;
		
		// Lista de zonas seleccionadas
		m_cSelectedZones.clear();
		m_cSelectedActivities.clear();
		// Each span ends where the next change starts, and the last span runs to m_iDuracion.
		// Changes at 0 and 300 with a duration of 600 give spans 0-300 and 300-600.
		for (ZoneChange zone : m_cZoneChanges) {
			if (zData == null) {
				zData = new SelectedZone();
				zData.m_iMinRate = zone.m_iMinRate;
				zData.m_iMaxRate = zone.m_iMaxRate;
				zData.m_iColor = zone.m_iColor;
				zData.m_iStartTime = zone.m_iChangeTime;
				zData.m_iEndTime = m_iDuracion;
				m_cSelectedZones.add(zData);
			} else {
				// Hay un cambio de zona
				zData.m_iEndTime = zone.m_iChangeTime;

				zData = new SelectedZone();
				zData.m_iMinRate = zone.m_iMinRate;
				zData.m_iMaxRate = zone.m_iMaxRate;
				zData.m_iColor = zone.m_iColor;
				zData.m_iStartTime = zone.m_iChangeTime;
				zData.m_iEndTime = m_iDuracion;
				m_cSelectedZones.add(zData);
			}
		}
		
		// Lista de actividades seleccionadas
		if (listaTempl == null) {
			// Sin lista de tipos de actividad no se generan actividades
		} else {
			// Same pairing as for zones: each activity change closes the previous span and opens
			// one that lasts until m_iDuracion.
			SelectedActivity actData = null;
			for (ActivityChange act : m_cActivityChanges) {
				if (actData == null) {
					actData = new SelectedActivity();
					actData.m_cActivity = getActivity(listaTempl, act.m_iActivity);
					actData.m_iStartTime = act.m_iChangeTime;
					actData.m_iEndTime = m_iDuracion;
					m_cSelectedActivities.add(actData);
				} else {
					// Hay un cambio de actividad
					actData.m_iEndTime = act.m_iChangeTime;

					actData = new SelectedActivity();
					actData.m_cActivity = getActivity(listaTempl, act.m_iActivity);
					actData.m_iStartTime = act.m_iChangeTime;
					actData.m_iEndTime = m_iDuracion;
					m_cSelectedActivities.add(actData);
				}
			}
		}
		
		m_cAnalyzeData.clear();
		for (int i=0; i<m_cListaBeats.size(); i++) {
			final Point p = m_cListaBeats.get(i);
			
			// Buscar el cambio de zona
			ZoneChange chg = getZoneChange(p.x);
			// Points before the first zone change, or any point when there are no zones, count as
			// in range.
			boolean bInRange = true;
			if (chg != null) {
				// A max of 0 means no upper bound, so only the minimum is checked. For a rate of
				// 130, a zone of 75-120 is out of range, while a zone of 75-0 is in range.
				if (p.y < chg.m_iMinRate || (chg.m_iMaxRate != 0 && p.y > chg.m_iMaxRate)) {
					bInRange = false;
				}
			}
			
			
			// Ir rellenando los datos
			if (data == null) {
				data = new AnalyzeWorkoutData();
				data.m_iStartTime = p.x;
				data.m_iEndTime = p.x;
				data.m_bHeartRateOK = bInRange;
				data.addValue(p);
				m_cAnalyzeData.add(data);
			} else {
				// The current run is extended before the test, so a flip point also becomes the
				// last point of the run it leaves.
				data.m_iEndTime = p.x;
				data.addValue(p);
				
				if (bInRange != data.m_bHeartRateOK) {
					// El ritmo entra o sale del rango de la zona, hay que crear un item nuevo
					data = new AnalyzeWorkoutData();
					data.m_iStartTime = p.x;
					data.m_iEndTime = p.x;
					data.m_bHeartRateOK = bInRange;
					data.addValue(p);
					m_cAnalyzeData.add(data);
				}
			}
		}
	}
	
	public int getMinHeartBeat() {
		return m_iMinHeartBeat;
	}
	
	public void setMinHeartBeat(int iVal) {
		m_iMinHeartBeat = iVal;
	}
	
	public int getMaxHeartBeat() {
		return m_iMaxHeartBeat;
	}
	
	public void setMaxHeartBeat(int iVal) {
		m_iMaxHeartBeat = iVal;
	}
	
	public int getAvgHeartBeat() {
		return m_iAvgHeartBeat;
	}
	
	public void setAvgHeartBeat(int iVal) {
		m_iAvgHeartBeat = iVal;
	}
	
	public int getCalorias() {
		return m_iCalorias;
	}
	
	public void setCalorias(int iVal) {
		m_iCalorias = iVal;
	}
	
	public void printDebug() {
		System.out.println("Workout ID: " + m_lId);
		System.out.println("\tInicio: " + new Date(m_lInitTime));
		System.out.println("\tDuracion: " + m_iDuracion);
		System.out.println("\tCalorias: " + m_iCalorias);
		System.out.println("\tMin BPM: " + m_iMinHeartBeat);
		System.out.println("\tMax BPM: " + m_iMaxHeartBeat);
		System.out.println("\tAvg BPM: " + m_iAvgHeartBeat);
		System.out.println("\tNotas: " + m_sNotas);
		System.out.println("\tCambios de actividad:");
		for (ActivityChange ac : m_cActivityChanges) {
			System.out.println("\t\t" + ac.m_iActivity + " (" + ac.m_iChangeTime + ")");
		}
		
		System.out.println("\tBeats:");
		for (Point p : m_cListaBeats) {
			System.out.println("\t\t" + p.x + " -> " + p.y);
		}
	}
	
	/**
	 * Replaces the beats with 3600 one-second samples of |sin(i/100)|*100+50, which gives rates
	 * from 50 to 150 (second 0 gives 50). It then appends one zone of 75-120 from second 0.
	 * analyzeWorkout must be called afterwards to refresh the derived lists.
	 */
	public void generateTestData() {
		m_cListaBeats.clear();
		m_iDuracion = 3600;
		
		for (int i=0; i<m_iDuracion; i++) {
			double rad = Math.sin((float)i / 100.0f);
			addBeat(i, (int)((float)Math.abs(rad * 100.0) + 50.0f));
		}
		addZoneEvent(0, 75, 120, R.color.red);
	}
	
	/**
	 * Devuelve si el workout esta seleccionado
	 */
	public boolean IsSelected() {
		return m_bSelectedWorkout;
	}
	
	public void setSelected(boolean bVal) {
		m_bSelectedWorkout = bVal;
	}
	
	public String getNotas() {
		return m_sNotas;
	}
	
	public void setNotas(String sVal) {
		m_sNotas = sVal;
	}
}
