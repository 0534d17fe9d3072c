package org.ixdetix.heartmonitorfree.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
	/** Formato de fecha usado en los nombres de los entrenamientos */
	public static SimpleDateFormat generateDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	}
}
