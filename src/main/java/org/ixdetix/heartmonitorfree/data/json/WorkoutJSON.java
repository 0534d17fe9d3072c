/*
 * Flattens a WorkoutData into plain fields plus three lists: activity changes, zone changes and
 * beat samples. The constructor wraps each event in its own holder. toWorkoutData does the
 * reverse: it rebuilds a WorkoutData and replays each holder through the matching add method in
 * stored order, so event order survives the round trip.
 */
package org.ixdetix.heartmonitorfree.data.json;

import android.graphics.Point;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.data.ActivityChange;
import org.ixdetix.heartmonitorfree.data.WorkoutData;
import org.ixdetix.heartmonitorfree.data.ZoneChange;

public class WorkoutJSON
{
	private long Id, InitTime;
	private String Nombre;
	private int Duracion, Calorias, MinHeartBeat, MaxHeartBeat, AvgHeartBeat;
	private ArrayList<ActivityChangeJSON> ActivityChanges = new ArrayList<ActivityChangeJSON>();
	private ArrayList<ZoneChangeJSON> ZoneChanges = new ArrayList<ZoneChangeJSON>();
	private ArrayList<BeatJSON> Beats = new ArrayList<BeatJSON>();
	private String Notas;
	
	public WorkoutJSON(WorkoutData wd)
	{
		Id = wd.getId();
		InitTime = wd.getInitTime();
		Nombre = wd.getNombre();
		Duracion = wd.getDuracion();
		Calorias = wd.getCalorias();
		MinHeartBeat = wd.getMinHeartBeat();
		MaxHeartBeat = wd.getMaxHeartBeat();
		AvgHeartBeat = wd.getAvgHeartBeat();
		Notas = wd.getNotas();
		
		for(ActivityChange ac : wd.getActivityChanges())
		{
			ActivityChanges.add(new ActivityChangeJSON(ac));
		}
		
		for(ZoneChange zc : wd.getZoneChange())
		{
			ZoneChanges.add(new ZoneChangeJSON(zc));
		}
		
		for(Point p : wd.getBeats())
		{
			Beats.add(new BeatJSON(p));
		}
	}
	
	public WorkoutData toWorkoutData()
	{
		// Id, name and start time go through the constructor; the other scalar values are set
		// afterwards.
		WorkoutData wd = new WorkoutData(Id, Nombre, InitTime);
		wd.setDuracion(Duracion);
		wd.setCalorias(Calorias);
		wd.setMinHeartBeat(MinHeartBeat);
		wd.setMaxHeartBeat(MaxHeartBeat);
		wd.setAvgHeartBeat(AvgHeartBeat);
		wd.setNotas(Notas);
		
		// Events are replayed only after the scalar fields are set, list by list: activity
		// changes, then zone changes, then beats.
		for(ActivityChangeJSON ac : ActivityChanges) wd.addActivityEvent(ac.getTime(), ac.getActivity());
		for(ZoneChangeJSON zc : ZoneChanges) wd.addZoneEvent(zc.getTime(), zc.getMinRate(), zc.getMaxRate(), zc.getColor());
		for(BeatJSON b : Beats) wd.addBeat(b.getTime(), b.getValor());
		
		return wd;
	}
}
