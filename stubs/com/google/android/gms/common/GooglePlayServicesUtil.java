/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (a device service that no registry
 * serves): this stand-in is always present, so availability is SUCCESS; an error code is shown in a
 * plain alert.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Activity activity) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return false;
		}
		new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null).show();
		return true;
	}
}
