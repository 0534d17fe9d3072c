/*
 * Holds one beat sample taken from a Point, with x as its time and y as its value.
 */
package org.ixdetix.heartmonitorfree.data.json;

import android.graphics.Point;

public class BeatJSON
{
	private int T,V;
	
	public BeatJSON(Point p)
	{
		T = p.x;
		V = p.y;
	}
	
	public int getTime(){
		return T;
	}
	
	public int getValor(){
		return V;
	}
}
