/*
 * Copies a ZoneChange's time, heart-rate bounds and color into private fields. WorkoutJSON reads
 * them through the getters and passes them to addZoneEvent.
 */
package org.ixdetix.heartmonitorfree.data.json;

import org.ixdetix.heartmonitorfree.data.ZoneChange;

public class ZoneChangeJSON
{
	private int Time;
	private int MinRate;
	private int MaxRate;
	private int Color;
	
	public ZoneChangeJSON(ZoneChange zc)
	{
		Time = zc.m_iChangeTime;
		MinRate = zc.m_iMinRate;
		MaxRate = zc.m_iMaxRate;
		Color = zc.m_iColor;
	}
	
	public int getTime(){
		return Time;
	}
	
	public int getMinRate(){
		return MinRate;
	}
	
	public int getMaxRate(){
		return MaxRate;
	}
	
	public int getColor(){
		return Color;
	}
}
