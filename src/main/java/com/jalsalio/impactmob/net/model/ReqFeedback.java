/*
 * Request model for the feedback call: pairs the user's id with a free-text message and renders
 * both as a two-field JSON object.
 */
package com.jalsalio.impactmob.net.model;

import com.jalsalio.impactmob.models.UserCredentials;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqFeedback implements IRequest {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_MESSAGE = "message";

    private UserCredentials user;
    private String message;

    public ReqFeedback(UserCredentials user, String message) {
        this.user = user;
        this.message = message;
    }

    @Override
    public JSONObject createRequest() throws JSONException {
        JSONObject req = new JSONObject();
        // The user is read only at serialization time, so a null user throws NullPointerException
        // here, not in the constructor.
        req.put(KEY_USER_ID, user.getUserId());
        // org.json removes the key when put is given null, so a null message leaves message out of
        // the body.
        req.put(KEY_MESSAGE, message);
        return req;
    }
}
