/*
 * Parses an upload reply strictly: the text must be a JSON object holding both status and msg, or
 * a JSONException is thrown.
 */
package com.jalsalio.impactmob.net.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResFileUpload {
	private static final String KEY_STATUS = "status";
	private static final String KEY_MESSAGE = "msg";
	
	private int status;
	private String message;

	public ResFileUpload(String response) throws JSONException{
		JSONObject json = new JSONObject(response);
		// getInt also accepts numeric strings, so "1" becomes 1; a non-numeric status throws.
		this.status = json.getInt(KEY_STATUS);
		this.message = json.getString(KEY_MESSAGE);
	}
	public int getStatus(){
		return status;
	}
	public String getMessage(){
		return message;
	}
}
