/*
 * Holds a user's profile for registration or update. Callers fill it through setters, then
 * createRequest builds a new JSONObject from the fields under the constant key names. The nested
 * Gender enum maps each gender to a one-letter code and back, and the date of birth is turned into
 * text only when the request is built.
 */
package com.jalsalio.impactmob.net.model;

import com.jalsalio.impactapp.AppImpact;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register and update body. The birthday travels as AppImpact.DATE_FORMAT text and the gender as
 * its code.
 */
public class ReqRegistration implements IRequest {

	/**
	 * These strings are the wire keys; renaming any of them changes the JSON the server receives.
	 */
	private static final String KEY_SURNAME = "surname";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_LASTNAME = "lastname";
	private static final String KEY_HOUSE = "house";
	private static final String KEY_STREET = "street";
	private static final String KEY_CITY = "city";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_POSTCODE = "postcode";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_DOB = "dob";
	private static final String KEY_GENDER = "gender";

	/**
	 * Each constant carries the code that goes on the wire, M or F.
	 */
	public static enum Gender {
		MALE("M"), FEMALE("F");

		private String value;

		private Gender(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns the gender whose code is given, or null for any other text.
		 */
		public static Gender getGender(String value) {
			// A linear search over both constants. Comparing the constant's own value means a null
			// argument returns null instead of throwing. Example: "F" gives FEMALE, while "f"
			// gives null because the match is case-sensitive.
			for (Gender gender : values()) {
				if (gender.value.equals(value)) {
					return gender;
				}
			}
			return null;
		}
	}

	private String surname;
	private String username;
	private String lastname;
	private String house;
	private String street;
	private String city;
	private String country;
	private String postcode;
	private String email;
	private String phone;
	private String location;
	private String deviceId;
	/**
	 * Kept as a Date; it is formatted only when createRequest runs.
	 */
	private Date dateOfBirth;
	/**
	 * Null means no gender was given.
	 */
	private Gender gender;

	@Override
	public JSONObject createRequest() throws JSONException {
		// A new object is built on every call, so repeated calls share nothing and always reflect
		// the current field values.
		JSONObject req = new JSONObject();
		// With org.json, putting a null value removes the key, so any unset string field is left
		// out of the body instead of being sent as null.
		req.put(KEY_SURNAME, surname);
		req.put(KEY_USERNAME, username);
		req.put(KEY_LASTNAME, lastname);
		req.put(KEY_HOUSE, house);
		req.put(KEY_STREET, street);
		req.put(KEY_CITY, city);
		req.put(KEY_COUNTRY, country);
		req.put(KEY_POSTCODE, postcode);
		req.put(KEY_EMAIL, email);
		req.put(KEY_PHONE, phone);
		req.put(KEY_LOCATION, location);
		req.put(KEY_DEVICE_ID, deviceId);
		// The date is turned into text through AppImpact.formatDate, so the wire format follows
		// AppImpact's date pattern.
		req.put(KEY_DOB, AppImpact.formatDate(dateOfBirth));
		// Sends the code instead of the enum name; a null gender makes the key absent, for the
		// same reason as the null strings above.
		req.put(KEY_GENDER, gender == null ? null : gender.getValue());
		return req;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public void setHouse(String house) {
		this.house = house;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}
}
