/*
 * Opens the message center in three login states and checks what it shows. A logged-in user's
 * WebView loads the server's message page ending in their user id. A user with no credentials sees
 * the register prompt. A registered but not logged-in user sees the passcode prompt, and nothing
 * is loaded. Each opening builds a new activity through its full start-up, so it reads the
 * credentials stored at that moment.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;
import com.jalsalio.impactmob.net.ImpactClient;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The message center page, or the prompt that stands in for it. */
public class MessageCenterTest extends ImpactTestBase {

	private ActivityMessageCenter open() {
		return Robolectric.buildActivity(ActivityMessageCenter.class).setup().get();
	}

	@Test
	public void aLoggedInUserGetsTheirPage() throws Exception {
		UserCredentials user = signIn(LogInStatus.LOGGED_IN);
		WebView web = (WebView) open().findViewById(R.id.webView);
		// The page is the server URL, the fixed path and the numeric user id; user 7 would give a
		// URL ending in /new/message_center/index/7.
		assertEquals(ImpactClient.getServerUrl() + "/new/message_center/index/" + user.getUserId(),
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void otherUsersGetAPrompt() throws Exception {
		// No signIn has run yet, so there are no stored credentials and the register prompt is
		// visible.
		TextView label = (TextView) open().findViewById(R.id.lblRegisterMsg);
		assertEquals(app.getString(R.string.msg_register_use_feature), label.getText().toString());
		assertEquals(View.VISIBLE, label.getVisibility());

		signIn(LogInStatus.REGISTERED);
		ActivityMessageCenter activity = open();
		label = (TextView) activity.findViewById(R.id.lblRegisterMsg);
		assertEquals(app.getString(R.string.msg_passcode_use_feature), label.getText().toString());
		// getLastLoadedUrl stays null when the WebView was never asked to load anything.
		assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
