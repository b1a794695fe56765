/*
 * Holds a user's id, login state and last known position, and formats that position as a
 * latitude,longitude string.
 */
package com.jalsalio.impactmob.models;

import android.location.Location;

import com.jalsalio.impactmob.net.model.ResRegistration;

public class UserCredentials {
	private long userId;
	private double longitude;
	private double latitude;
	private LogInStatus status;
	
	public static enum LogInStatus {
		NEW_USER, REGISTERED, LOGGED_IN
	}
	
	public UserCredentials() {
		
	}
	
	/**
	 * Only the id comes from the registration result; latitude and longitude stay 0.0 until
	 * setLocation is called.
	 */
	public UserCredentials(ResRegistration result, LogInStatus status) {
		this.userId = result.userId;
		this.status = status;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public void setLocation(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
	}
	
	/**
	 * @return the status
	 */
	public LogInStatus getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(LogInStatus status) {
		this.status = status;
	}


	public long getUserId() {
		return userId;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getLocation() {
		// Latitude comes first, joined by a comma with no space; for example, 12.5 and -3.25 give
		// 12.5,-3.25.
		return new StringBuilder().append(latitude).append(",").append(longitude).toString();
	}
	
}
