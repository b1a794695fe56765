/*
 * Pairs a display title with the gender it implies; both are set only in the constructor.
 */
package com.jalsalio.impactmob.models;

import com.jalsalio.impactmob.net.model.ReqRegistration;

public class Title {
	private String title;
	private ReqRegistration.Gender gender;

	public Title(String title, ReqRegistration.Gender gender) {
		this.title = title;
		this.gender = gender;
	}

	public String getTitle() {
		return title;
	}

	public ReqRegistration.Gender getGender() {
		return gender;
	}
}
