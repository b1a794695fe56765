/*
 * Static entry points for the app's HTTP API. The four JSON calls each turn their request model
 * into a JSONObject with createRequest, post it through HttpHelper to a path under SERVICE_URL,
 * and parse the reply string into the matching response model. GCM registration works differently:
 * it builds a GET URL with query parameters on SERVER_URL itself, outside /API/impact. Both base
 * URLs are fixed once when the class loads, so changing impact.server afterwards has no effect.
 */
package com.jalsalio.impactmob.net;

import com.jalsalio.impactmob.net.model.ReqFeedback;
import com.jalsalio.impactmob.net.model.ReqGCMRegister;
import com.jalsalio.impactmob.net.model.ReqInit;
import com.jalsalio.impactmob.net.model.ReqRegistration;
import com.jalsalio.impactmob.net.model.ResFeedback;
import com.jalsalio.impactmob.net.model.ResGCMRegister;
import com.jalsalio.impactmob.net.model.ResInit;
import com.jalsalio.impactmob.net.model.ResRegistration;
import com.jalsalio.utils.HttpHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ImpactClient {

	/**
	 * The system property impact.server points the app at another server, such as a stand-in on
	 * this machine.
	 */
	private static final String SERVER_URL = System.getProperty("impact.server", "https://www.appserver.example");
	/**
	 * Every JSON endpoint and both upload request builders append their path to this; for example,
	 * /register gives SERVER_URL + /API/impact/register.
	 */
	private static final String SERVICE_URL = SERVER_URL + "/API/impact";

	/**
	 * ResRegistration reads user_id, status and msg strictly, so a reply missing any of them
	 * throws JSONException here.
	 */
	public static ResRegistration register(ReqRegistration req) throws ClientProtocolException, IOException, JSONException {
		String responseStr = HttpHelper.sendPost(SERVICE_URL + "/register", req.createRequest());
		ResRegistration res = new ResRegistration(responseStr);
		return res;
	}

	/**
	 * Uses the same request model and response shape as register; only the endpoint path differs.
	 */
	public static ResRegistration update(ReqRegistration req) throws ClientProtocolException, IOException, JSONException {
		String responseStr = HttpHelper.sendPost(SERVICE_URL + "/update", req.createRequest());
		ResRegistration res = new ResRegistration(responseStr);
		return res;
	}

	/**
	 * ResFeedback reads leniently, so only a non-JSON reply throws JSONException; missing fields
	 * become 0 or an empty string.
	 */
	public static ResFeedback sendFeedBack(ReqFeedback req) throws ClientProtocolException, IOException, JSONException {
		String responseStr = HttpHelper.sendPost(SERVICE_URL + "/feedback", req.createRequest());
		ResFeedback res = new ResFeedback(responseStr);
		return res;
	}

	/**
	 * ResInit requires user_id in the reply, while status and msg may be absent.
	 */
	public static ResInit init(ReqInit req) throws ClientProtocolException, IOException, JSONException {
		String responseStr = HttpHelper.sendPost(SERVICE_URL + "/init", req.createRequest());
        ResInit res = new ResInit(responseStr);
		return res;
	}
	/**
	 * Parameters travel in the query string of a GET. A reply that is not valid JSON yields a
	 * response reporting not registered instead of an exception.
	 */
	public static ResGCMRegister registerGCM (ReqGCMRegister req) throws ClientProtocolException, URISyntaxException, IOException {
		String serverPath = SERVER_URL+"/new/gcm_server_php/register.php";
		String responseStr = HttpHelper.executeHttpGet(req.createRegistrationToUrl(serverPath));
		ResGCMRegister res = new ResGCMRegister(responseStr);
    	return res;
	}
	/**
	 * The upload request builders use this and add their own paths.
	 */
	public static String getServiceUrl() {
		return SERVICE_URL;
	}

	public static String getServerUrl() {
		return SERVER_URL;
	}

}
