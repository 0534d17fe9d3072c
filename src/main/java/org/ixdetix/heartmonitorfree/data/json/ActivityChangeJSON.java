/*
 * Copies an ActivityChange's change time and activity code into private fields that two getters
 * read back.
 */
package org.ixdetix.heartmonitorfree.data.json;

import org.ixdetix.heartmonitorfree.data.ActivityChange;

public class ActivityChangeJSON
{
	private int Time;
	private int Activity;
	
	public ActivityChangeJSON(ActivityChange ac)
	{
		Time = ac.m_iChangeTime;
		Activity = ac.m_iActivity;
	}
	
	public int getTime(){
		return Time;
	}
	
	public int getActivity(){
		return Activity;
	}
}
