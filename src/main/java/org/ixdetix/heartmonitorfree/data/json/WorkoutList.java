/*
 * Holds workouts as WorkoutJSON copies. getWorkouts converts each copy back and returns new
 * WorkoutData objects in the original order on every call.
 */
package org.ixdetix.heartmonitorfree.data.json;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.data.WorkoutData;

public class WorkoutList
{
	private ArrayList<WorkoutJSON> Workouts = new ArrayList<WorkoutJSON>();
	
	public WorkoutList(ArrayList<WorkoutData> lista)
	{
		for(WorkoutData wd : lista)
		{
			Workouts.add(new WorkoutJSON(wd));
		}
	}
	
	public ArrayList<WorkoutData> getWorkouts()
	{
		ArrayList<WorkoutData> lista = new ArrayList<WorkoutData>();
		for(WorkoutJSON wj : Workouts) lista.add(wj.toWorkoutData());
		return lista;
	}
}
