/*
 * Copies a TrainingZone's id, name, description, color and min/max bounds into plain fields.
 * toTrainingZone builds a new TrainingZone from those stored values.
 */
package org.ixdetix.heartmonitorfree.data.json;

import org.ixdetix.heartmonitorfree.data.TrainingZone;

public class TrainingZoneJSON
{
	private long Id;
	private String Nombre,Descripcion;
	private int Color;
	private Integer Min,Max;
	
	public TrainingZoneJSON(TrainingZone zone)
	{
		Id = zone.getId();
		Nombre = zone.getNombre();
		Descripcion = zone.getDescripcion();
		Color = zone.getColor();
		Min = zone.getMin();
		Max = zone.getMax();
	}
	
	public TrainingZone toTrainingZone()
	{
		TrainingZone newZone = new TrainingZone(Id,Nombre,Color);
		newZone.setMin(Min);
		newZone.setMax(Max);
		newZone.setDescripcion(Descripcion);
		return newZone;
	}
}
