/*
 * Contract for request models that serialize themselves to the JSON body ImpactClient posts.
 */
package com.jalsalio.impactmob.net.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface IRequest {

    public JSONObject createRequest() throws JSONException;
}
