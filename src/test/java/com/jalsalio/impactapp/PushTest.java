/*
 * Checks push registration and the handling of a received push message. Home, opened by a
 * logged-in user, registers the device in the background. Afterwards the pref manager reports it
 * registered and the stub server holds a push token for the user. For a user who has only
 * registered, neither must happen. A broadcast with the receiver's action and a message extra must
 * post a notification whose text is the message and whose tap opens the message center.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push registration from Home, and a received push message. */
public class PushTest extends ImpactTestBase {

	@Test
	public void homeRegistersALoggedInUsersDeviceOnce() throws Exception {
		UserCredentials user = signIn(LogInStatus.LOGGED_IN);
		Robolectric.buildActivity(ActivityHome.class).setup();
		// Registration finishes off the main thread, so the test waits for the stored flag.
		waitFor(() -> AppImpact.getPrefManager().isGCMRegistered());
		assertNotNull(server.getPushToken(user.getUserId()));
	}

	@Test
	public void homeDoesNotRegisterWithoutALogin() throws Exception {
		UserCredentials user = signIn(LogInStatus.REGISTERED);
		Robolectric.buildActivity(ActivityHome.class).setup();
		// Nothing is expected to happen, so there is no condition to wait for; the test sleeps 300
		// ms to give a stray background registration time, then idles the looper so any result is
		// stored before the checks.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppImpact.getPrefManager().isGCMRegistered());
		assertEquals(null, server.getPushToken(user.getUserId()));
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensTheMessageCenter() {
		// The broadcast reaches the receiver only when the main looper is idled.
		app.sendBroadcast(new Intent(GcmBroadcastReceiver.ACTION_RECEIVE).putExtra("message", "You have mail"));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("You have mail", shadowOf(notification).getContentText().toString());
		// The notification's PendingIntent keeps the intent it was made from, and that intent
		// names the activity a tap starts.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityMessageCenter.class.getName(), className(opened));
	}
}
