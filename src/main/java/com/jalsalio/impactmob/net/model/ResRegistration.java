/*
 * Parses the register and update replies strictly: user_id, status and msg must all be present, or
 * construction throws JSONException.
 */
package com.jalsalio.impactmob.net.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResRegistration {
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_STATUS = "status";
	private static final String KEY_MESSAGE = "msg";

	public long userId;
	public String status;
	public String message;

	public ResRegistration(String response)throws JSONException{
		this(new JSONObject(response));
	}
	/**
	 * Unlike ResInit, status and msg are read with throwing getters, so a reply carrying only
	 * user_id is rejected. The fields are public and can be read directly as well as through the
	 * getters.
	 */
	public ResRegistration(JSONObject response) throws JSONException {
		userId = response.getLong(KEY_USER_ID);
		status = response.getString(KEY_STATUS);
		message = response.getString(KEY_MESSAGE);
	}
	
	public long getUserId(){
		return userId;
	}
	
	public String getStatus(){
		return status;
	}

	public String getMessage(){
		return message;
	}
}
