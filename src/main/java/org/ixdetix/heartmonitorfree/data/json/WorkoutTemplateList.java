/*
 * Wraps a template list by reference, so Templates is the very list the caller passed in.
 */
package org.ixdetix.heartmonitorfree.data.json;

import java.util.ArrayList;

import org.ixdetix.heartmonitorfree.data.WorkoutTemplate;

public class WorkoutTemplateList
{
	public ArrayList<WorkoutTemplate> Templates;
	
	public WorkoutTemplateList(ArrayList<WorkoutTemplate> templates)
	{
		Templates = templates;
	}
}
