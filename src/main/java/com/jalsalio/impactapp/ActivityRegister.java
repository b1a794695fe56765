/*
 * Collects a new user's registration details from a form, checks them, attaches the device's last
 * known location and sends them to the server on a background task. onCreate builds a Google API
 * client only when Play services report success; onResume connects it, onPause disconnects it, and
 * onConnected stores the last location, which getRegistrationDetails later reads or refreshes. The
 * title and birth-date fields cannot be typed into; their pickers put the chosen object in the
 * view's tag, and validation reads it from there. The register button builds a request and starts
 * TaskRegister, which shows a progress dialog, calls the server and, on a status from "1" to "4",
 * saves credentials and opens the passcode screen.
 */
package com.jalsalio.impactapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.jalsalio.impactapp.fragment.FragmentAlertDialog;
import com.jalsalio.impactapp.fragment.FragmentTitle;
import com.jalsalio.impactmob.models.Title;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqRegistration;
import com.jalsalio.impactmob.net.model.ResRegistration;
import com.jalsalio.utils.ImpactPrefManager;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ActivityRegister extends ActionBarActivity implements FragmentAlertDialog.AlertDialogListener,
		FragmentTitle.OnTitleSelectedListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG_FRAGMENT_TITLE = "com.radieux.impactmob.ActivityRegister.TAG_FRAGMENT_TITLE";
	private static final String TAG_LOCATION_NOT_AVAILABLE = "location_not_available";

	/**
	 * Request id given to the settings alert in onConnected and matched in onPostiveButtonClicked
	 * to open the location settings.
	 */
	private static final int DIALOG_LOCATION_NOT_AVAILABLE = 105;

	public static void startActivity(Context ctx) {
		Intent intent = new Intent(ctx, ActivityRegister.class);
		ctx.startActivity(intent);
	}

	private EditText fieldTitle;
	private EditText fieldFirstName;
	private EditText fieldSurName;
	private EditText fieldEmail;
	private EditText fieldMobilePhone;
	private EditText fieldHomeName;
	private EditText fieldStreet;
	private EditText fieldCity;
	private EditText fieldCountry;
	private EditText fieldPostCode;
	private EditText fieldDOB;

	private ProgressDialog progress;

	/**
	 * The current registration task, or null if none has started or the dismiss listener cancelled
	 * it; a new task starts only when this is null or FINISHED.
	 */
	private TaskRegister taskRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If Play services are not available, mGoogleApiClient stays null, so onResume and onPause
		// skip it and no location is ever stored; the error dialog uses request code 101, as
		// onConnectionFailed does.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (status) {
		case ConnectionResult.SUCCESS:
			buildGoogleApiClient();
			break;
		default:
			GooglePlayServicesUtil.showErrorDialogFragment(status, this,
					101);
			break;
		}

		// The layout must be set before initFields, because initFields looks up every field by id.
		setContentView(R.layout.ac_register);

		initFields();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private GoogleApiClient mGoogleApiClient;

	/**
	 * The client asks only for the location API and reports success and failure back to this
	 * activity.
	 */
	private synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The client is disconnected only if it is connected; the next onResume reconnects it, and
		// onConnected reads the location again.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	private void initFields() {

		fieldTitle = ((FloatLabel) findViewById(R.id.fieldTitle)).getEditText();
		// A null key listener stops typing, so the title can only come from the picker, whose
		// choice arrives in onTitleSelected.
		fieldTitle.setKeyListener(null);
		fieldTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTitle fragment = FragmentTitle.getInstance();
				fragment.show(getSupportFragmentManager(), TAG_FRAGMENT_TITLE);
			}

		});

		fieldFirstName = ((FloatLabel) findViewById(R.id.fieldFirstName))
				.getEditText();

		fieldSurName = ((FloatLabel) findViewById(R.id.fieldSurname))
				.getEditText();

		fieldEmail = ((FloatLabel) findViewById(R.id.fieldEmail)).getEditText();
		fieldMobilePhone = ((FloatLabel) findViewById(R.id.fieldMobileNumber))
				.getEditText();

		fieldHomeName = ((FloatLabel) findViewById(R.id.fieldHouseName))
				.getEditText();

		fieldStreet = ((FloatLabel) findViewById(R.id.fieldStreet))
				.getEditText();

		fieldCity = ((FloatLabel) findViewById(R.id.fieldCity))
				.getEditText();
		
		fieldCountry = ((FloatLabel) findViewById(R.id.fieldCountry))
				.getEditText();
		
		fieldPostCode = ((FloatLabel) findViewById(R.id.fieldPostCode))
				.getEditText();

		fieldDOB = ((FloatLabel) findViewById(R.id.fieldBirthday)).getEditText();
		fieldDOB.setKeyListener(null);
		fieldDOB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});

		View btnRegister = findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ReqRegistration registration = getRegistrationDetails();
				// getRegistrationDetails returns null after showing a toast for the first invalid
				// field. Repeated taps while a task is running are ignored, and a fresh AsyncTask
				// is built for each send because one instance can be executed only once.
				if (registration != null && (taskRegister == null || taskRegister.getStatus() == AsyncTask.Status.FINISHED)) {
					taskRegister = new TaskRegister(registration);
					taskRegister.execute();
				}
			}

		});

		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(
				R.string.msg_registering));

		// If the dialog is dismissed while the task is still running, as onStop does, the task is
		// cancelled and the reference is cleared, so the next tap can start a new one.
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

				if ( taskRegister != null && taskRegister.getStatus() == AsyncTask.Status.RUNNING ) {
					
					taskRegister.cancel(true);
					taskRegister = null;
					
					AppImpact.showToast(ActivityRegister.this,
							R.string.msg_registeration_cancelled);
				}
			}
		});
		// The dialog cannot be cancelled with back, so it closes only through onPostExecute or
		// onStop.
		progress.setCancelable(false);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This dismissal fires the listener set in initFields, which cancels a registration that
		// is still running.
		progress.dismiss();

	}

	/**
	 * Called when user selects a title from the list
	 * 
	 * @param title
	 *            : Title that user has selected
	 */
	@Override
	public void onTitleSelected(Title title) {
		// The Title object is kept in the tag; validation checks the tag, not the text, and later
		// takes the gender from it.
		fieldTitle.setTag(title);
		fieldTitle.setText(title.getTitle());
	}

	/**
	 * Reterives the registration details and does validation on it.
	 * 
	 * @return ReqRegistration object if the input provided by user is valid. <br> 
	 * else, returns null
	 */
	public ReqRegistration getRegistrationDetails() {

		Title title = (Title) this.fieldTitle.getTag();

		String firstname = this.fieldFirstName.getText().toString();

		String lastname = this.fieldSurName.getText().toString();

		String email = this.fieldEmail.getText().toString();

		String mobilePhone = this.fieldMobilePhone.getText().toString();

		String homeName = this.fieldHomeName.getText().toString();

		String street = this.fieldStreet.getText().toString();

		String city = this.fieldCity.getText().toString();
		
		String country = this.fieldCountry.getText().toString();
		
		String postCode = this.fieldPostCode.getText().toString();
		
		String birthDay = this.fieldDOB.getText().toString();

		
		ReqRegistration registration = null;

		// The checks run in order and stop at the first failure, so one tap shows only one toast;
		// with an empty first name and a bad email, only the first-name message appears.
		if (title == null) {
			AppImpact.showToast(this, getFillUpMessage(R.string.title));
		} else if (TextUtils.isEmpty(firstname)) {
			AppImpact.showToast(this, getFillUpMessage(R.string.first_name));
		} else if (TextUtils.isEmpty(lastname)) {
			AppImpact.showToast(this, getFillUpMessage(R.string.last_name));
		} else if (TextUtils.isEmpty(email)
				|| !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			AppImpact
					.showToast(this, getFillUpMessage(R.string.email_address));
		} else if (TextUtils.isEmpty(mobilePhone)) {
			AppImpact.showToast(this, getFillUpMessage(R.string.mobile_number));
		} else if (TextUtils.isEmpty(homeName)) {
			AppImpact.showToast(this, getFillUpMessage(R.string.home_name));
		} else if (TextUtils.isEmpty(street)) {
			AppImpact.showToast(this, getFillUpMessage(R.string.street));
		} else if (TextUtils.isEmpty(city)) {
			AppImpact
					.showToast(this, getFillUpMessage(R.string.location_city));
		} else if (TextUtils.isEmpty(country)) {
			AppImpact
					.showToast(this, getFillUpMessage(R.string.country));
		} else if (TextUtils.isEmpty(postCode)) {
			AppImpact
					.showToast(this, getFillUpMessage(R.string.postal_code));
		} else if (TextUtils.isEmpty(birthDay)) {
			AppImpact
					.showToast(this, getFillUpMessage(R.string.dob));
		} else {

			registration = new ReqRegistration();
			// The title text goes to setSurname, the first name to setUsername and the surname to
			// setLastname.
			registration.setSurname(title.getTitle());
			registration.setHouse(homeName);
			registration.setUsername(firstname);
			registration.setLastname(lastname);
			registration.setStreet(street);
			registration.setEmail(email);
			registration.setPhone(mobilePhone);
			registration.setCountry(country);
			registration.setPostcode(postCode);
			registration.setCity(city);

			// The location is sent as "latitude,longitude", so 51.5 and -0.12 give "51.5,-0.12".
			// With no location, a toast appears, an empty string is sent, and the registration
			// still goes ahead.
			if (mLastLocation != null) {
				// A fresh fix replaces the one found on connecting only while the client is connected.
				Location fresh = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi
						.getLastLocation(mGoogleApiClient) : null;
				if (fresh != null) {
					mLastLocation = fresh;
				}
				registration.setLocation(mLastLocation.getLatitude() + ","
						+ mLastLocation.getLongitude());
			} else {
				Toast.makeText(this, R.string.msg_no_location_available,
						Toast.LENGTH_SHORT).show();

				registration.setLocation("");
			}

			registration.setDeviceId(AppImpact.getPrefManager()
					.getDeviceID());

			// getDate parses the dd/MM/yyyy text that formatDate wrote in the date picker, and
			// yields null if parsing fails.
			registration.setDateOfBirth(AppImpact.getDate(birthDay));
			registration.setGender(title.getGender());
		}

		return registration;
	}

	/**
	 * Returns "Please Enter <<filed>> to continue"
	 * 
	 * @param fieldTitle
	 *            : String resource id of the field name
	 */
	private String getFillUpMessage(int fieldTitle) {

		Resources res = getResources();
		// Joins three string resources with single spaces: the "enter" prefix, the field name and
		// the "to continue" suffix.
		String fillUpMessage = res.getString(R.string.msg_enter_field) + " "
				+ res.getString(fieldTitle) + " "
				+ res.getString(R.string.to_continue);
		return fillUpMessage;
	}

	
	/**
	 * Shows date picker dialog to pick date of birth
	 */
	private void showDateDialog() {

		// Reopening the picker starts at the last chosen date; the first time it starts 18 years
		// before the current year, on the same month and day.
		Calendar dob = (Calendar) fieldDOB.getTag();
		if (dob == null) {
			dob = Calendar.getInstance();
			dob.set(Calendar.YEAR, dob.get(Calendar.YEAR) - 18); // set calendar
																	// 18 years
																	// behind
		}

		DatePickerDialog mDatePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// The Calendar starts at the current time, so only the year, month and day
						// are replaced. The picker's month is zero-based, as Calendar.MONTH is.
						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DATE, dayOfMonth);

						fieldDOB.setText(AppImpact.formatDate(calendar
								.getTime()));
						fieldDOB.setTag(calendar);
					}

				}, dob.get(Calendar.YEAR), dob.get(Calendar.MONTH),
				dob.get(Calendar.DAY_OF_MONTH));

		mDatePickerDialog.show();
	}

	
	/**
	 * Sends one registration request off the UI thread. onPreExecute shows the progress dialog,
	 * and onPostExecute closes it and handles the reply.
	 */
	private class TaskRegister extends AsyncTask<Void, Void, ResRegistration> {

		private ReqRegistration request;
		
		public TaskRegister(ReqRegistration request) {
			this.request = request;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.show();
		}

		@Override
		protected ResRegistration doInBackground(Void... params) {

			ResRegistration res = null;

			try {

				// Any of the three caught exceptions leaves res null, which onPostExecute reports
				// as the server being busy.
				res = ImpactClient.register(request);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(ResRegistration result) {
			super.onPostExecute(result);
			progress.dismiss();

			if (result == null) {

				AppImpact.showToast(ActivityRegister.this,
						R.string.msg_server_busy);

			} else {
				String statusCode = result.getStatus();

				// Statuses "1" to "4" count as accepted: the credentials, marked REGISTERED, and
				// the request are saved before the passcode screen opens.
				if (statusCode.equals("1") || statusCode.equals("2")
						|| statusCode.equals("3") || statusCode.equals("4")) {

					ImpactPrefManager manager = AppImpact
							.getPrefManager();
					UserCredentials userCredentials = new UserCredentials(
							result, UserCredentials.LogInStatus.REGISTERED);
					manager.setUserCredentials(userCredentials);
					manager.setUserRegistration(request);

					ActivityPasscode.startActivity(ActivityRegister.this);
				}

				// The server's message is shown for any non-null reply, whether accepted or not.
				AppImpact.showToast(ActivityRegister.this, result.message);

			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		GooglePlayServicesUtil.showErrorDialogFragment(result.getErrorCode(), this, 101);
	}

	private Location mLastLocation;

	@Override
	public void onConnected(Bundle connectionHint) {
		
		// The fused provider may have no last location, in which case an alert offers to open the
		// location settings.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		
		if (mLastLocation == null) {

			FragmentAlertDialog fragment = AppImpact
					.getGoToSettingsAlert(this,
							DIALOG_LOCATION_NOT_AVAILABLE);

			fragment.show(getSupportFragmentManager(),
					TAG_LOCATION_NOT_AVAILABLE);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Toast.makeText(this, R.string.msg_no_play_services, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPostiveButtonClicked(int dialogId) {

		switch (dialogId) {
		case DIALOG_LOCATION_NOT_AVAILABLE:
			// Opens the system location settings; the location is read again on the next connect,
			// which happens in onResume.
			AppImpact.goToLocationSettings(this);
			break;
		}
	}

	/**
	 * Nothing happens on cancel, so registration goes ahead and sends an empty location.
	 */
	@Override
	public void onNegativeButtonClicked(int dialogId) {

	}
}
