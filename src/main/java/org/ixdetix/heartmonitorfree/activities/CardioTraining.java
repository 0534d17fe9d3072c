/*
 * Creates the low-importance notification channel that the workout notifications use, once at
 * application start and before any notification is posted.
 */
package org.ixdetix.heartmonitorfree.activities;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Aplicacion: crea el canal de las notificaciones del entrenamiento
 */
public class CardioTraining extends Application
{
	/**
	 * Notifications must use this same id to be posted on the channel created here.
	 */
	public static final String NOTIFICATION_CHANNEL = "cardio_training_workout";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Channels exist only from Android 8 (API O); on older versions nothing is created and
		// notifications need no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel cChannel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(cChannel);
		}
	}
}
