/*
 * Builds the GET URL that registers this device for push messages with the server's GCM endpoint.
 * The constructor captures the user id, the push registration id and app and device details.
 * createRegistrationToUrl form-encodes them as UTF-8 query parameters and appends them to the
 * given base URL.
 */
package com.jalsalio.impactmob.net.model;

import com.jalsalio.impactmob.models.AppInformation;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ReqGCMRegister {
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_APP_NAME = "appname"; 
	private static final String KEY_APP_VERSION = "appversion"; 
	private static final String KEY_DEVICE_TOKEN = "devicetoken"; 
	private static final String KEY_DEVICE_NAME = "devicename"; 
	private static final String KEY_DEVICE_MODEL = "devicemodel"; 
	private static final String KEY_DEVICE_VERSION = "deviceversion";
	private static final String KEY_OS = "os"; 
	
	private String regId;
	private long userId;
	private AppInformation appInfo;

	public ReqGCMRegister(long userId, String regId, AppInformation appInfo) {
		this.userId = userId;
		this.regId = regId;
		this.appInfo = appInfo;
	}

	

	/**
	 * Adds a trailing ? only when it is missing, so for example .../register.php becomes
	 * .../register.php?appname=...&appversion=... without a doubled ?.
	 */
	public String createRegistrationToUrl(String url) {
		if (!url.endsWith("?")) {
			url = url + "?";
		}
		// Parameters appear in the query string in the order they are added to this list.
		List<NameValuePair> paramList = new LinkedList<NameValuePair>();

		paramList.add(new BasicNameValuePair(KEY_APP_NAME, appInfo.getAppname()));
		paramList.add(new BasicNameValuePair(KEY_APP_VERSION, appInfo.getAppversion()));
		paramList.add(new BasicNameValuePair(KEY_USER_ID, String.valueOf(userId)));
		// The registration id is sent twice, as devicetoken here and as regId below.
		paramList.add(new BasicNameValuePair(KEY_DEVICE_TOKEN, regId));
		paramList.add(new BasicNameValuePair(KEY_DEVICE_NAME, appInfo.getDevicename()));
		paramList.add(new BasicNameValuePair(KEY_DEVICE_MODEL, appInfo.getDevicemodel()));
		paramList.add(new BasicNameValuePair(KEY_DEVICE_VERSION, appInfo.getDeviceversion()));
		
		paramList.add(new BasicNameValuePair(KEY_REGISTRATION_ID, regId));
		paramList.add(new BasicNameValuePair(KEY_OS, "android"));

		// URLEncodedUtils percent-encodes names and values and joins pairs with &, so characters
		// such as spaces or & in device details cannot break the query; for example, devicename My
		// Phone becomes devicename=My+Phone.
		String param = URLEncodedUtils.format(paramList, "utf-8");

		url += param;
		return url;
	}
}
