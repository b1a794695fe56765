/*
 * Robolectric tests of the feedback screen against the server run by the test base. Each test
 * signs a user in through the base's helper, types text into the feedback field, presses send, and
 * checks the dialog, toast or server page that follows. The success test also confirms through the
 * message center page that the server stored the text.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.utils.HttpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback. */
public class FeedbackTest extends ImpactTestBase {

	/**
	 * Builds and fully starts a new activity on each call, so tests can send more than once. The
	 * activity is returned so its dialogs can be inspected.
	 */
	private ActivityFeedBack send(String message) {
		ActivityFeedBack activity = Robolectric.buildActivity(ActivityFeedBack.class).setup().get();
		((EditText) activity.findViewById(R.id.fieldFeedback)).setText(message);
		activity.findViewById(R.id.btnSend).performClick();
		return activity;
	}

	@Test
	public void sentFeedbackShowsTheSuccessDialogWhoseOkClosesTheScreen() throws Exception {
		UserCredentials user = signIn(LogInStatus.LOGGED_IN);
		ActivityFeedBack activity = send("Works well");
		// The reply arrives asynchronously, so the test waits for the fragment tagged "success"
		// before pressing its OK button.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("success") != null);
		pressOk(activity, "success");
		assertTrue(activity.isFinishing());
		// Fetches this user's message center page by id and expects the sent text to appear in the
		// server's confirmation line.
		String page = HttpHelper.executeHttpGet(ImpactClient.getServerUrl() + "/new/message_center/index/" + user.getUserId());
		assertTrue(page.contains("Feedback received: Works well"));
	}

	@Test
	public void emptyFeedbackIsAskedForAndARefusalShowsTheServersMessage() throws Exception {
		UserCredentials user = signIn(LogInStatus.LOGGED_IN);
		// Empty text is refused on the device with a toast, before any request is made.
		send("");
		assertEquals(app.getString(R.string.msg_feedback_empty), ShadowToast.getTextOfLatestToast());

		// Raising the id by 100 and storing it gives an id the server does not know, so the next
		// send gets the server's refusal text.
		user.setUserId(user.getUserId() + 100);
		AppImpact.getPrefManager().setUserCredentials(user);
		send("Hello");
		// Waits until the progress dialog has been replaced by another dialog, the one carrying
		// the server's message.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unknown user: register to send feedback", shadowOf(error).getMessage().toString());
	}

	@Test
	public void noAnswerShowsServerBusy() throws Exception {
		signIn(LogInStatus.LOGGED_IN);
		// With the server stopped the request gets no answer, and exactly one toast with the busy
		// text is expected.
		server.stop();
		send("Hello");
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.msg_server_busy), ShadowToast.getTextOfLatestToast());
	}
}
