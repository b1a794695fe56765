/*
 * Follows each upload kind from its Home button to the file the stub server stores. Video and
 * photo go through a camera app that the test plays by writing where the capture intent points.
 * Audio goes through the screen's own recorder, and a gallery pick goes through
 * MediaPickerActivity with the Media provider. Before each test a user is logged in, a fix at
 * 52.52,13.405 is set and Media is registered. The screen's controller is kept so that tests can
 * pause, resume or recreate it. Uploads leave queued service intents, and deliver runs them before
 * reading what the server received.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;
import com.jalsalio.mediapicker.MediaPickerActivity;
import com.jalsalio.stubserver.ImpactServer;
import com.jalsalio.uploadservice.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The four upload kinds, from Home to the file on the server, and their guards. */
public class UploadTest extends ImpactTestBase {

	/**
	 * The logged-in user from logIn; deliver reads the server's uploads by this user's id.
	 */
	private UserCredentials user;
	/**
	 * Controller of the screen that openFromHome opened last; camera and the recreate check act on
	 * it.
	 */
	private ActivityController<ActivityUpload> screen;

	@Before
	public void logIn() throws Exception {
		user = signIn(LogInStatus.LOGGED_IN);
		setLocation(52.52, 13.405);
		// Registered under the media store authority so the upload screen's media store calls
		// reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	private ActivityUpload openFromHome(int button) {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		home.findViewById(button).performClick();
		// Home starts the upload screen for a result, and that intent is used to build
		// ActivityUpload.
		Intent upload = shadowOf(home).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(ActivityUpload.class, upload).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/**
	 * Writes the text as UTF-8 bytes, the encoding assertUpload reads back.
	 */
	private static void write(File file, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	private static void comment(ActivityUpload activity, String text) {
		((EditText) activity.findViewById(R.id.fieldVieoComment)).setText(text);
	}

	/** Plays the camera app over the paused screen: writes where the capture intent asks and answers OK. */
	private void camera(ActivityUpload activity, String action, String content) throws IOException {
		// The screen asked for a result with the capture intent, whose EXTRA_OUTPUT URI names the
		// file to write. Pausing before the result and resuming after it follows the order Android
		// uses when another activity returns.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(action, capture.getAction());
		write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), content);
		screen.pause();
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		screen.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records with Start and Stop, playing the microphone's part by writing the recording. */
	private static File record(ActivityUpload activity, String sound) throws IOException {
		activity.findViewById(R.id.btnStart).performClick();
		// After Start the label reads Stop, so recording has begun and its file exists.
		assertEquals(activity.getString(R.string.stop), ((TextView) activity.findViewById(R.id.lblStart)).getText().toString());
		File recording = null;
		// The newest file in the app's folder is taken as the recording, and >= lets a later file
		// with an equal time win; listFiles returns null if the folder is missing, and the loop
		// then throws.
		for (File file : AppImpact.getImpactFolder().listFiles()) {
			if (recording == null || file.lastModified() >= recording.lastModified()) {
				recording = file;
			}
		}
		// The test writes the sound into the recorder's file itself before Stop is pressed.
		write(recording, sound);
		activity.findViewById(R.id.btnStart).performClick();
		return recording;
	}

	/** Plays Android starting the upload service for each queued upload. */
	private List<ImpactServer.Upload> deliver() {
		Intent intent;
		// Every queued upload leaves one started-service intent; the loop runs them all in order
		// until Robolectric holds none, then reads everything the server stored for the user.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent();
		}
		return server.getUploads(user.getUserId());
	}

	private static void assertUpload(ImpactServer.Upload upload, String type, String comments, String content) throws IOException {
		// Type 3 is expected for video, 1 for photo and gallery picture, and 2 for audio; each
		// small file arrives in one piece, located at the fix from logIn.
		assertEquals(type, upload.headers.get("filetypeheader"));
		assertEquals(comments, upload.headers.get("comments"));
		assertEquals("52.52,13.405", upload.headers.get("locheader"));
		assertEquals(upload.file.getName(), upload.headers.get("filename"));
		assertEquals("1", upload.headers.get("totalPieces"));
		assertEquals(AppImpact.getPrefManager().getDeviceID(), upload.headers.get("deviceidheader"));
		assertEquals(content, new String(Files.readAllBytes(upload.file.toPath()), "UTF-8"));
	}

	/** Reads the warning shown and presses its OK. */
	private static String latestAlert() {
		// Must follow a click that shows an alert; the message is read after OK has been pressed
		// and the looper idled.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void aVideoIsUploadedAsSoonAsTheCameraReturns() throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		// Lets the video capture intent resolve to a camera activity in the package manager.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
		ActivityUpload activity = openFromHome(R.id.btnVideo);
		comment(activity, "Flooded road");
		activity.findViewById(R.id.btnStart).performClick();
		camera(activity, MediaStore.ACTION_VIDEO_CAPTURE, "clip");
		// The uploading_file fragment is already shown when the camera returns, before deliver
		// runs the service.
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("uploading_file"));
		assertUpload(deliver().get(0), "3", "Flooded road", "clip");
	}

	@Test
	public void aPhotoNeedsACommentFirstAndIsUploadedWhenTheCameraReturns() throws Exception {
		ActivityUpload activity = openFromHome(R.id.btnPhoto);
		activity.findViewById(R.id.btnStart).performClick();
		// Without a comment, Start opens no camera.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		comment(activity, "Broken light");
		activity.findViewById(R.id.btnStart).performClick();
		camera(activity, MediaStore.ACTION_IMAGE_CAPTURE, "jpeg");
		assertUpload(deliver().get(0), "1", "Broken light", "jpeg");

		// The screen recreated while the camera app is open holds no file when the photo comes back.
		Thread.sleep(1100);
		activity.findViewById(R.id.btnStart).performClick();
		// The second Start shows fragment_file_exists, and OK must be pressed before the capture
		// intent is sent.
		pressOk(activity, "fragment_file_exists");
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		screen.recreate();
		shadowOf(screen.get()).receiveResult(capture, Activity.RESULT_OK, null);
		// Only the first photo reached the server.
		assertEquals(1, deliver().size());
	}

	@Test
	public void audioIsRecordedPlayedAndUploaded() throws Exception {
		ActivityUpload activity = openFromHome(R.id.btnAudio);
		File recording = record(activity, "voice");
		// Robolectric's MediaPlayer needs media info for the data source, here 1000 ms long with
		// no preparation delay, before the screen can play the recording.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(recording)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ImageView play = (ImageView) activity.findViewById(R.id.imgStatus);
		play.performClick();
		// The play image's tag is "p" while playing and null once stopped, so the second click
		// stops playback.
		assertEquals("p", play.getTag());
		play.performClick();
		assertNull(play.getTag());
		comment(activity, "Birdsong");
		activity.findViewById(R.id.btnUpload).performClick();
		assertUpload(deliver().get(0), "2", "Birdsong", "voice");
	}

	/** The device's media store: it scans a file where a camera app is to write, and holds one picture. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the gallery test sets
		 * it before the screen queries.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// An images query asking for one column gets the picture's path; any other images
			// query gets the row 7, beach.jpg in projection order. Other URIs get an empty cursor,
			// and a null projection would throw.
			MatrixCursor cursor = new MatrixCursor(projection);
			if (uri.getPath().contains("/images/")) {
				cursor.addRow(projection.length == 1 ? new Object[] {path} : new Object[] {7, "beach.jpg"});
			}
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Any method is answered the same way: a file URI for the path passed as arg, under
			// EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void aGalleryPickIsUploaded() throws Exception {
		File picture = tmp.newFile("beach.jpg");
		write(picture, "sand");
		Media.path = picture.getPath();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ActivityUpload activity = openFromHome(R.id.btnGallery);
		activity.findViewById(R.id.btnStart).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
		// Clicking the first item makes the picker set its result; the code and intent are handed
		// to the upload screen as Android would.
		shadowOf(picker.getListView()).performItemClick(0);
		ShadowActivity answer = shadowOf(picker);
		shadowOf(activity).receiveResult(pick, answer.getResultCode(), answer.getResultIntent());
		// The picked picture's name is shown in the file name field.
		assertEquals("beach.jpg", ((TextView) activity.findViewById(R.id.fieldFileName)).getText().toString());
		comment(activity, "Low tide");
		activity.findViewById(R.id.btnUpload).performClick();
		assertUpload(deliver().get(0), "1", "Low tide", "sand");
	}

	@Test
	public void nothingGoesOutWithoutAFileALoginOrANetwork() throws Exception {
		ActivityUpload activity = openFromHome(R.id.btnAudio);
		activity.findViewById(R.id.btnUpload).performClick();
		// With nothing recorded, the alert fills the kind, here audio, into msg_no_file_to_upload.
		assertEquals(String.format(app.getString(R.string.msg_no_file_to_upload), "audio"), latestAlert());

		record(activity, "voice");
		comment(activity, "Birdsong");
		// A stored userId of -1 makes the screen ask the user to register first.
		AppImpact.getPrefManager().setValue("userId", -1L);
		activity.findViewById(R.id.btnUpload).performClick();
		assertEquals(app.getString(R.string.msg_register_to_upload), latestAlert());

		// The guards are lifted one at a time: a registered user is asked for the passcode, then a
		// logged-in one with no network gets the network message.
		user.setStatus(LogInStatus.REGISTERED);
		AppImpact.getPrefManager().setUserCredentials(user);
		activity.findViewById(R.id.btnUpload).performClick();
		assertEquals(app.getString(R.string.msg_passcode_to_upload), latestAlert());

		user.setStatus(LogInStatus.LOGGED_IN);
		AppImpact.getPrefManager().setUserCredentials(user);
		ShadowConnectivityManager network = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// A null active network info means there is no connection.
		network.setActiveNetworkInfo(null);
		activity.findViewById(R.id.btnUpload).performClick();
		assertEquals(app.getString(R.string.msg_no_network_connection), latestAlert());
		// None of the refused presses queued an upload.
		assertTrue(deliver().isEmpty());
	}

	@Test
	public void anEmptyCommentIsConfirmedThenUploadedWithout() throws Exception {
		ActivityUpload activity = openFromHome(R.id.btnAudio);
		record(activity, "voice");
		activity.findViewById(R.id.btnUpload).performClick();
		// With no comment, Upload asks for confirmation in the dialog tagged alert; after OK the
		// file goes out with no comments header at all.
		pressOk(activity, "alert");
		ImpactServer.Upload upload = deliver().get(0);
		assertFalse(upload.headers.containsKey("comments"));
	}

	@Test
	public void cancelAndStartAgainDropTheFileHeld() throws Exception {
		ActivityUpload activity = openFromHome(R.id.btnAudio);
		record(activity, "voice");
		activity.findViewById(R.id.btnCancel).performClick();
		pressOk(activity, "cancel_confirm");
		// After the confirmed cancel, the file name field is hidden and no file is held.
		assertEquals(View.GONE, activity.findViewById(R.id.fieldFileName).getVisibility());

		// A gap of more than a second separates this recording's file time from the earlier
		// file's.
		Thread.sleep(1100);
		record(activity, "voice");
		Thread.sleep(1100);
		activity.findViewById(R.id.btnStart).performClick();
		pressOk(activity, "fragment_file_exists");
		// After OK on fragment_file_exists a new recording starts, so the label reads Stop and the
		// old file is no longer shown.
		assertEquals(activity.getString(R.string.stop), ((TextView) activity.findViewById(R.id.lblStart)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.fieldFileName).getVisibility());
	}
}
