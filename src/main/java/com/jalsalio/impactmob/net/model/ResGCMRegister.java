/*
 * Reduces the GCM registration reply to a yes/no flag: registered is true only when the reply is a
 * JSON object whose msg equals "success" exactly.
 */
package com.jalsalio.impactmob.net.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResGCMRegister {
	private static final String KEY_REGISTER="msg";

	private boolean registered;
	
	public ResGCMRegister(String responseStr) {
		try {
			// trim drops surrounding whitespace before parsing, and any parse error or missing msg
			// leaves registered at its default of false.
			JSONObject json = new JSONObject(responseStr.trim());
			String register = json.getString(KEY_REGISTER);
			if (!TextUtils.isEmpty(register) && register.equals("success"))
			{
				registered = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}	
	
	public boolean isRegistered(){
		return registered;
	}
	

}
