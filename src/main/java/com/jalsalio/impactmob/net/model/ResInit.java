/*
 * Parses the init reply into user id, status and message: user_id is required and must be numeric,
 * while status and msg default to empty strings.
 */
package com.jalsalio.impactmob.net.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResInit {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MESSAGE = "msg";

    public long userId;
    public String status;
    public String message;

    public ResInit(String response) throws JSONException {
        this(new JSONObject(response));
    }

    public ResInit(JSONObject response) throws JSONException {
        // getLong accepts a number or a numeric string, so "17" gives 17; a reply without user_id
        // throws JSONException and the whole parse fails.
        userId = response.getLong(KEY_USER_ID);
        status = response.optString(KEY_STATUS);
        message = response.optString(KEY_MESSAGE);
    }

    public long getUserId() {
        return userId;
    }
    
    public String getStatus(){
    	return status;
    }

    public String getMessage(){
    	return message;
    }
}
