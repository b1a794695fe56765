/*
 * Stand-in for Google Cloud Messaging's push registration (a device service that no registry
 * serves): register() hands out this install's registration id, made once and kept.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS = "gcm.stand-in";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("No sender id");
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String regId = prefs.getString("regId", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString("regId", regId).commit();
		}
		return regId;
	}
}
