/*
 * Stores the device id, user credentials, registration details and a GCM flag in a private
 * SharedPreferences file. The constructor makes sure a random UUID device id exists, so
 * getDeviceID is never empty after construction. getInstance creates one shared instance on first
 * use, without synchronization. Credentials and registration are written field by field under
 * fixed keys and rebuilt by the matching getters, so each key name must stay the same in the
 * setter and the getter. Every write uses commit, which blocks until it is stored.
 */
package com.jalsalio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.jalsalio.impactapp.AppImpact;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.model.ReqRegistration;

import java.util.UUID;

public class ImpactPrefManager {


    private SharedPreferences preferences;

    private static final String PREF_NAME = "impact.prefs";

    private static ImpactPrefManager instance;

    /**
     * Only the preferences from the first context passed in are used; later contexts are ignored.
     */
    public static ImpactPrefManager getInstance(Context context) {
        if (instance == null) {
            instance = new ImpactPrefManager(context);
        }
        return instance;
    }


    /**
     * The constructor is also public, and every instance repeats the device id check.
     */
    public ImpactPrefManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        //Create the DeviceID if it is missing

        setDeviceID();
    }

    public String getDeviceID() {
        // The "" default only applies if the key is missing, which the constructor prevents.
        return preferences.getString("deviceId", "");
    }


    //Only set when no device id has been stored yet
    public void setDeviceID() {
        // The contains check keeps the id stable across launches; without it, each new instance
        // would replace the id.
        if (!preferences.contains("deviceId")) {
            setValue("deviceId", UUID.randomUUID().toString());
        }
    }


    public void setUserCredentials(UserCredentials userCredentials) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("userId", userCredentials.getUserId());
        // The coordinates are stored as strings because SharedPreferences has no double type;
        // getUserCredentials reads them back with Double.parseDouble.
        editor.putString("userLatitude", String.valueOf(userCredentials.getLatitude()));
        editor.putString("userLongitude", String.valueOf(userCredentials.getLongitude()));
        // The status is read back with LogInStatus.valueOf, so the stored text must match a
        // constant name. A null status throws NullPointerException here.
        editor.putString("userstatus", userCredentials.getStatus().toString());
        // All four fields are written in one commit; the boolean success result is ignored.
        editor.commit();
    }


    public void setUserRegistration(ReqRegistration reqRegistration) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("reg_surname", reqRegistration.getSurname());
        // The username is stored under "reg_firstname" and read back into setUsername, so the pair
        // matches.
        editor.putString("reg_firstname", reqRegistration.getUsername());
        editor.putString("reg_lastname", reqRegistration.getLastname());
        editor.putString("reg_street", reqRegistration.getStreet());
        editor.putString("reg_email", reqRegistration.getEmail());
        editor.putString("reg_mobile", reqRegistration.getPhone());
        editor.putString("reg_country", reqRegistration.getCountry());
        editor.putString("reg_postcode", reqRegistration.getPostcode());
        editor.putString("reg_location", reqRegistration.getLocation());
        editor.putString("reg_deviceid", reqRegistration.getDeviceId());
        // The date is stored as text from AppImpact.formatDate and turned back into a date with
        // AppImpact.getDate in getUserRegistration.
        editor.putString("reg_birthday", AppImpact.formatDate(reqRegistration.getDateOfBirth()));

        // The stored text is the gender's getValue, and Gender.getGender maps it back; a null
        // gender throws NullPointerException.
        editor.putString("reg_gender", reqRegistration.getGender().getValue());

        editor.commit();

    }

    public ReqRegistration getUserRegistration() {
        // Missing keys give empty strings, so this method never returns null; if nothing was
        // saved, it returns an object with empty fields.
        ReqRegistration requestRegistration = new ReqRegistration();
        requestRegistration.setSurname(preferences.getString("reg_surname", ""));
        requestRegistration.setUsername(preferences.getString("reg_firstname", ""));
        requestRegistration.setLastname(preferences.getString("reg_lastname", ""));
        requestRegistration.setStreet(preferences.getString("reg_street", ""));
        requestRegistration.setEmail(preferences.getString("reg_email", ""));
        requestRegistration.setPhone(preferences.getString("reg_mobile", ""));
        requestRegistration.setCountry(preferences.getString("reg_country", ""));
        requestRegistration.setPostcode(preferences.getString("reg_postcode", ""));
        requestRegistration.setLocation(preferences.getString("reg_location", ""));
        requestRegistration.setDeviceId(preferences.getString("reg_deviceid", ""));
        Log.d("TAG", "Date of birth is " + preferences.getString("reg_birthday", ""));
        requestRegistration.setDateOfBirth(AppImpact.getDate(preferences.getString("reg_birthday", "")));


        requestRegistration.setGender(ReqRegistration.Gender.getGender(preferences.getString("reg_gender", "")));

        return requestRegistration;


    }


    public UserCredentials getUserCredentials() {
        UserCredentials userCredentials = null;
        // -1 marks "no credentials saved", and in that case the method returns null.
        long userId = preferences.getLong("userId", -1L);

        if (userId != -1L) {
            userCredentials = new UserCredentials();
            userCredentials.setUserId(userId);


            // Missing coordinates default to "0", which becomes 0.0.
            double latitude = Double.parseDouble(preferences.getString("userLatitude", "0"));

            double longitude = Double.parseDouble(preferences.getString("userLongitude", "0"));

            // Only latitude and longitude are stored, so the rebuilt Location has no other fields
            // restored.
            Location location = new Location("Impact");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            userCredentials.setLocation(location);

            //Get the user login Status
            UserCredentials.LogInStatus userStatus = UserCredentials.LogInStatus
                    .valueOf(preferences.getString("userstatus", UserCredentials.LogInStatus.NEW_USER.toString()));

            userCredentials.setStatus(userStatus);

        }


        return userCredentials;
    }


    /**
     * Sets the flag if Google Cloud Messaging Registartion is done or not
     *
     * @param value true if the registration is done
     */
    public void setGCMRegistered(boolean value) {
        setValue("gcm_registered", value);
    }


    /**
     * Returns if the application had registered with Google Cloud Messaging
     *
     * @return true if the registration is done, false by default
     */
    public boolean isGCMRegistered() {
        return preferences.getBoolean("gcm_registered", false);
    }


    /**
     * Each setValue call commits on its own, while the multi-field setters above commit all their
     * fields together.
     */
    public void setValue(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setValue(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    public void setValue(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }


}
