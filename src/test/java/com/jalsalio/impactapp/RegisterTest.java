/*
 * Fills the register form the way a user would: a title is picked from a FragmentTitle list, the
 * text fields are typed in FIELDS order and the birthday is set through a DatePickerDialog.
 * Pressing Register either names the first empty or invalid field in a toast and sends nothing, or
 * registers in the background with the stub server. A successful registration stores the
 * credentials and the request, then starts the passcode screen. A refusal shows the server's
 * message, and no answer shows the server-busy string. Without a location fix the screen offers
 * the system location settings.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.jalsalio.impactapp.fragment.FragmentTitle;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqRegistration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The register form, its checks and its answers. */
public class RegisterTest extends ImpactTestBase {

	/**
	 * The fields are typed in this order; the values in fill must line up with them index by
	 * index.
	 */
	private static final int[] FIELDS = {R.id.fieldFirstName, R.id.fieldSurname, R.id.fieldEmail,
			R.id.fieldMobileNumber, R.id.fieldHouseName, R.id.fieldStreet, R.id.fieldCity,
			R.id.fieldCountry, R.id.fieldPostCode};

	private ActivityRegister open() {
		ActivityRegister activity = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		// Idled so the work the screen posts during start-up has run before the test acts.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void type(ActivityRegister activity, int id, String text) {
		((FloatLabel) activity.findViewById(id)).getEditText().setText(text);
	}

	/** Picks a title from the list and fills every other field but the birthday. */
	private static void fill(ActivityRegister activity, String email) {
		// The title field is cleared and clicked to open the title list; item 2 is picked, which
		// the first test expects to be stored as Miss with female gender.
		type(activity, R.id.fieldTitle, "");
		((FloatLabel) activity.findViewById(R.id.fieldTitle)).getEditText().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof FragmentTitle) {
				ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
				// Both the position and the id are 2; no item view is passed.
				list.performItemClick(null, 2, 2);
			}
		}
		String[] values = {"Ada", "Lovelace", email, "0123456", "Ockham Park", "St James's Square",
				"London", "UK", "SW1Y"};
		for (int i = 0; i < FIELDS.length; i++) {
			type(activity, FIELDS[i], values[i]);
		}
	}

	private static void pickBirthday(ActivityRegister activity) {
		((FloatLabel) activity.findViewById(R.id.fieldBirthday)).getEditText().performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is May and the field then reads 17/05/1990.
		picker.updateDate(1990, 4, 17);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registeringStoresTheUserAndOpensThePasscodeScreen() throws Exception {
		setLocation(51.5, -0.12);
		ActivityRegister activity = open();
		fill(activity, "ada@example.org");
		pickBirthday(activity);
		assertEquals("17/05/1990", ((FloatLabel) activity.findViewById(R.id.fieldBirthday)).getEditText().getText().toString());
		// Location switched off after the screen found its fix: the fix found is still sent.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		activity.findViewById(R.id.btnRegister).performClick();
		// peekNextStartedActivity leaves the intent in place for nextStarted to read below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		assertEquals(ActivityPasscode.class.getName(), className(nextStarted()));
		UserCredentials user = AppImpact.getPrefManager().getUserCredentials();
		assertEquals(UserCredentials.LogInStatus.REGISTERED, user.getStatus());
		assertNotNull(server.getPasscode(user.getUserId()));
		ReqRegistration stored = AppImpact.getPrefManager().getUserRegistration();
		assertEquals("Miss", stored.getSurname());
		assertEquals(ReqRegistration.Gender.FEMALE, stored.getGender());
		// The location is stored as latitude,longitude of the fix that setLocation gave before the
		// screen opened.
		assertEquals("51.5,-0.12", stored.getLocation());
		assertEquals("17/05/1990", AppImpact.formatDate(stored.getDateOfBirth()));
		assertEquals("Registered. Your passcode has been sent to you.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFirstMissingFieldIsNamedAndNothingIsSent() throws Exception {
		ActivityRegister activity = open();
		activity.findViewById(R.id.btnRegister).performClick();
		// On an empty form the check stops at Title, the first field checked.
		assertEquals("Please enter Title to continue", ShadowToast.getTextOfLatestToast());

		// With the first name cleared as well, First name is reported before the invalid email.
		// The fields are checked in form order, and the email's format is checked as well as its
		// presence.
		fill(activity, "not-an-email");
		type(activity, R.id.fieldFirstName, "");
		activity.findViewById(R.id.btnRegister).performClick();
		assertEquals("Please enter First name to continue", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.fieldFirstName, "Ada");
		activity.findViewById(R.id.btnRegister).performClick();
		assertEquals("Please enter E-mail address to continue", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.fieldEmail, "ada@example.org");
		// Called directly, so nothing is sent: it returns null and the toast names the birthday,
		// the only field still missing.
		assertNull(activity.getRegistrationDetails());
		assertEquals("Please enter Birthday to continue", ShadowToast.getTextOfLatestToast());
		assertNull(AppImpact.getPrefManager().getUserCredentials());
	}

	@Test
	public void aRefusalShowsTheServersMessageAndNoAnswerShowsServerBusy() throws Exception {
		// The same email is registered beforehand, so the form's request is refused.
		ImpactClient.register(registration("ada@example.org"));
		ActivityRegister activity = open();
		fill(activity, "ada@example.org");
		pickBirthday(activity);
		activity.findViewById(R.id.btnRegister).performClick();
		// In this test each press ends in two toasts, so the answer to the first press is awaited
		// with a count above 1 and the answer to the second with a count above 3.
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertEquals("This e-mail address is already registered", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(AppImpact.getPrefManager().getUserCredentials());

		server.stop();
		activity.findViewById(R.id.btnRegister).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 3);
		assertEquals(app.getString(R.string.msg_server_busy), ShadowToast.getTextOfLatestToast());
		assertNull(AppImpact.getPrefManager().getUserCredentials());
	}

	@Test
	public void noLocationOffersTheLocationSettings() {
		ActivityRegister activity = open();
		// No fix was set here, so the screen shows the dialog tagged location_not_available. Its
		// OK must open the system location settings, keep the form open and show no toast.
		pressOk(activity, "location_not_available");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
		assertFalse(activity.isFinishing());
		assertTrue(ShadowToast.shownToastCount() == 0);
	}
}
