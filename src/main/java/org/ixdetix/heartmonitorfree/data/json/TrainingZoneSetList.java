/*
 * Wraps a list of zone sets as TrainingZoneSetJSON copies. getZoneSets converts each copy back, so
 * every call returns new TrainingZoneSet objects rather than the stored entries.
 */
package org.ixdetix.heartmonitorfree.data.json;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.data.TrainingZoneSet;

public class TrainingZoneSetList
{
	private ArrayList<TrainingZoneSetJSON> ZoneSets = new ArrayList<TrainingZoneSetJSON>();
	
	public TrainingZoneSetList(ArrayList<TrainingZoneSet> zones)
	{
		for(TrainingZoneSet tzs : zones)
		{
			ZoneSets.add(new TrainingZoneSetJSON(tzs));
		}
	}
	
	public ArrayList<TrainingZoneSet> getZoneSets()
	{
		ArrayList<TrainingZoneSet> zones = new ArrayList<TrainingZoneSet>();
		// Order is kept, and an empty input list gives an empty result.
		for(TrainingZoneSetJSON zone : ZoneSets)zones.add(zone.toTrainingZoneSet());
		return zones;
	}
}
