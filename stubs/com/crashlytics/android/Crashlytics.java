/*
 * Stand-in for Crashlytics (a crash-reporting service that no registry serves): it reports
 * nothing.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.d("Crashlytics", "crash reporting stand-in: nothing is sent");
	}
}
