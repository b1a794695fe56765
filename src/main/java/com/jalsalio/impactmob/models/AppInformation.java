/*
 * Takes a snapshot of the app label, app version name and the device's make, model and OS release
 * once, at construction. Only getters follow, so the values never change afterwards.
 */
package com.jalsalio.impactmob.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The app and device details sent with the push registration.
 */
public class AppInformation {
	private String appname;
	private String appversion;
	private String devicename;
	private String devicemodel;
	private String deviceversion;

	public AppInformation(Context context) {
		// The label comes from the manifest's application entry, resolved through the package
		// manager.
		appname = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		try {
			appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup of the app's own package fails, the version becomes an empty string
			// instead of null.
			appversion = "";
		}
		// Joins maker and device code with a space; for example "Maker" and "dev1" give "Maker
		// dev1".
		devicename = Build.MANUFACTURER + " " + Build.DEVICE;
		devicemodel = Build.MODEL;
		deviceversion = Build.VERSION.RELEASE;
	}

	public String getAppname() {
		return appname;
	}

	public String getAppversion() {
		return appversion;
	}

	public String getDevicename() {
		return devicename;
	}

	public String getDevicemodel() {
		return devicemodel;
	}

	public String getDeviceversion() {
		return deviceversion;
	}
}
