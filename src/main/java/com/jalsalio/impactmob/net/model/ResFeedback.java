/*
 * Parses the feedback reply leniently: the opt getters turn a missing status into 0 and a missing
 * msg into an empty string instead of throwing.
 */
package com.jalsalio.impactmob.net.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResFeedback {
	private static final String KEY_STATUS = "status";
	private static final String KEY_MESSAGE = "msg";

	public int status;
	public String message;

	public ResFeedback(String  response)throws JSONException{
		// Only text that is not a JSON object throws here, because the JSONObject constructor does
		// the parsing.
		this(new JSONObject(response));
	}
	public ResFeedback(JSONObject response) throws JSONException {
		status = response.optInt(KEY_STATUS);
		message = response.optString(KEY_MESSAGE);
	}
	
	public int getStatus(){
		return status;
	}

	public String getMessage(){
		return message;
	}
}
