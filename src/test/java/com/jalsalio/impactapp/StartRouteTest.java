/*
 * Checks where the launcher sends each kind of stored user. launch asserts that the manifest's
 * launcher is ActivityLogin and builds it from that intent. With no user the login screen stays
 * open; its buttons start Home and Register, and Home's buttons start the message center and
 * feedback screens. A registered user is sent on to the passcode screen and a logged-in user to
 * Home, and the login screen finishes in both cases.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher routes by the stored user. */
public class StartRouteTest extends ImpactTestBase {

	private ActivityLogin launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ActivityLogin.class.getName(), className(launcher));
		return Robolectric.buildActivity(ActivityLogin.class, launcher).setup().get();
	}

	@Test
	public void noUserShowsLoginWhoseButtonsOpenHomeAndRegister() {
		// Home's upload buttons are followed in UploadTest.
		ActivityLogin login = launch();
		// With no stored user, routing does not finish the login screen.
		assertFalse(login.isFinishing());
		login.findViewById(R.id.btnTryNow).performClick();
		Intent home = nextStarted();
		assertEquals(ActivityHome.class.getName(), className(home));
		login.findViewById(R.id.btnRegister).performClick();
		assertEquals(ActivityRegister.class.getName(), className(nextStarted()));

		// Home is built from the exact intent that the login button started.
		ActivityHome hub = Robolectric.buildActivity(ActivityHome.class, home).setup().get();
		hub.findViewById(R.id.btnMessageCenter).performClick();
		assertEquals(ActivityMessageCenter.class.getName(), className(nextStarted()));
		hub.findViewById(R.id.btnFeedback).performClick();
		assertEquals(ActivityFeedBack.class.getName(), className(nextStarted()));
	}

	@Test
	public void registeredUserGoesToPasscodeAndLoggedInUserHome() throws Exception {
		signIn(LogInStatus.REGISTERED);
		assertTrue(launch().isFinishing());
		assertEquals(ActivityPasscode.class.getName(), className(nextStarted()));

		// Signing in again overwrites the stored credentials with LOGGED_IN, so the second launch
		// takes the other route.
		signIn(LogInStatus.LOGGED_IN);
		assertTrue(launch().isFinishing());
		assertEquals(ActivityHome.class.getName(), className(nextStarted()));
	}
}
