/*
 * Drives the passcode screen for a registered user. A passcode is typed into the FloatLabel field
 * and Done sends it to the stub server; the answer then arrives on the main looper. A wrong code
 * shows a toast. The right one stores LOGGED_IN, finishes the screen and starts Home. An empty
 * field is caught before any request, and Cancel opens the login page instead. waitFor is used
 * wherever the answer comes from a background request.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Passcode login. */
public class PasscodeTest extends ImpactTestBase {

	/**
	 * Fills the field and presses Done; the activity is returned so the call can wrap the
	 * activity's creation.
	 */
	private ActivityPasscode enter(ActivityPasscode activity, String passcode) {
		((FloatLabel) activity.findViewById(R.id.fieldPasscode)).getEditText().setText(passcode);
		activity.findViewById(R.id.btnDone).performClick();
		return activity;
	}

	@Test
	public void theRightPasscodeLogsInAndAWrongOneIsRefused() throws Exception {
		UserCredentials user = signIn(LogInStatus.REGISTERED);
		ActivityPasscode activity = Robolectric.buildActivity(ActivityPasscode.class).setup().get();

		String right = server.getPasscode(user.getUserId());
		// The server chose the passcode at registration, and the wrong code is made to differ from
		// it: 0001 if the right one is 0000, otherwise 0000.
		enter(activity, right.equals("0000") ? "0001" : "0000");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.msg_wrong_passcode), ShadowToast.getTextOfLatestToast());
		// A refused code leaves the stored status REGISTERED and the screen open for another try.
		assertEquals(LogInStatus.REGISTERED, AppImpact.getPrefManager().getUserCredentials().getStatus());
		assertFalse(activity.isFinishing());

		enter(activity, right);
		waitFor(() -> activity.isFinishing());
		assertEquals(ActivityHome.class.getName(), className(nextStarted()));
		assertEquals(LogInStatus.LOGGED_IN, AppImpact.getPrefManager().getUserCredentials().getStatus());
	}

	@Test
	public void emptyPasscodeIsAskedForAndCancelShowsTheLoginPage() throws Exception {
		signIn(LogInStatus.REGISTERED);
		ActivityPasscode activity = enter(Robolectric.buildActivity(ActivityPasscode.class).setup().get(), "");
		// Checked without waitFor, so the empty-field toast must appear before any request is
		// made.
		assertEquals(app.getString(R.string.msg_enter_passcode), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		Intent login = nextStarted();
		// A launcher start for a registered user finishes and moves on to the passcode screen, but
		// the login page opened by Cancel's intent must stay.
		ActivityController<ActivityLogin> page = Robolectric.buildActivity(ActivityLogin.class, login).setup();
		assertFalse(page.get().isFinishing());
		// Turning the device keeps the login page.
		page.recreate();
		assertFalse(page.get().isFinishing());
		// Recreating the page must not start any other activity either.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noAnswerShowsServerBusy() throws Exception {
		signIn(LogInStatus.REGISTERED);
		// With the server stopped, the request gets no answer and the screen shows the server-busy
		// toast.
		server.stop();
		enter(Robolectric.buildActivity(ActivityPasscode.class).setup().get(), "1234");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.msg_server_busy), ShadowToast.getTextOfLatestToast());
	}
}
