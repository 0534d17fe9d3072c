/*
 * Mirrors a TrainingZoneSet as its id, name and percentage flag plus a list holding a
 * TrainingZoneJSON copy of each zone. toTrainingZoneSet rebuilds the set and re-adds every zone.
 */
package org.ixdetix.heartmonitorfree.data.json;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.data.TrainingZone;
import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class TrainingZoneSetJSON
{
	private String Nombre;
	private boolean UsePercentajes;
	private Long Id;
	private ArrayList<TrainingZoneJSON> Zones = new ArrayList<TrainingZoneJSON>();
	
	public TrainingZoneSetJSON(TrainingZoneSet tzs)
	{
		Id = tzs.getId();
		Nombre = tzs.getNombre();
		UsePercentajes = tzs.UsePercentages();
		// Zones are stored in the order getZones returns them.
		for(TrainingZone tz : tzs.getZones()) Zones.add(new TrainingZoneJSON(tz));
	}
	
	public TrainingZoneSet toTrainingZoneSet()
	{
		TrainingZoneSet newTZS = new TrainingZoneSet(Id, Nombre, UsePercentajes);
		// addEntry receives the zones in that same stored order.
		for(TrainingZoneJSON tz : Zones) newTZS.addEntry(tz.toTrainingZone());
		return newTZS;
	}
}
