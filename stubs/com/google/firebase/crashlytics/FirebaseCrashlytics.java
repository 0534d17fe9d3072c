// Stand-in for Firebase Crashlytics, the crash-report service (not served here):
// the exceptions the app records are written to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

	private static FirebaseCrashlytics m_cInstance = null;

	public static synchronized FirebaseCrashlytics getInstance() {
		if (m_cInstance == null) {
			m_cInstance = new FirebaseCrashlytics();
		}
		return m_cInstance;
	}

	public void recordException(Throwable e) {
		Log.e("FirebaseCrashlytics", "Recorded exception", e);
	}
}
