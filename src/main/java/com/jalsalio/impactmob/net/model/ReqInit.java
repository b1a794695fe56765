/*
 * Request model for the init call, carrying the user id, device id and an optional passcode as
 * JSON; the two-argument constructor is the no-passcode form.
 */
package com.jalsalio.impactmob.net.model;

import android.text.TextUtils;

import com.jalsalio.impactmob.models.UserCredentials;

import org.json.JSONException;
import org.json.JSONObject;

public class ReqInit implements IRequest {

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PASSCODE = "passcode";

    private UserCredentials user;
    private String deviceId;
    private String passCode;

    public ReqInit(UserCredentials user, String deviceId) {
        // Delegates with a null passcode, which createRequest then leaves out of the body.
        this(user, deviceId, null);
    }

    public ReqInit(UserCredentials user, String deviceId, String passCode) {
        this.user = user;
        this.deviceId = deviceId;
        this.passCode = passCode;
    }

    @Override
    public JSONObject createRequest() throws JSONException {
        JSONObject req = new JSONObject();
        req.put(KEY_USER_ID, user.getUserId());
        req.put(KEY_DEVICE_ID, deviceId);
        // The passcode key appears only when the passcode has at least one character; for example,
        // "1234" adds passcode, while "" or null adds nothing.
        if (!TextUtils.isEmpty(passCode)) {
            req.put(KEY_PASSCODE, passCode);
        }
        return req;
    }
}
