/*
 * Converts weights between kilograms and pounds by multiplying or dividing by one factor.
 */
package org.ixdetix.heartmonitorfree.utils;

public class UnitUtils {
	private static final float LBS_PER_KG = 2.2046226f;

	public static float kgTolbs(float fKg) {
		return fKg * LBS_PER_KG;
	}

	public static float lbsTokg(float fLbs) {
		return fLbs / LBS_PER_KG;
	}
}
