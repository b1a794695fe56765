/*
 * Calls library code directly rather than through the screens: the client's update, and the upload
 * service with its broadcast receiver and notifications. It also covers UploadRequest's argument
 * checks, the uploads table's replace-by-path and its upgrade from version 1, FileUtils splitting
 * and DialogManager. Every test writes its files into the base's temporary folder and talks to the
 * base's fresh stub server. For the service, the test plays Android's part: it takes the intent
 * that startUpload recorded and runs UploadService by hand.
 */
package com.jalsalio.impactapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.jalsalio.impactmob.db.ImpactDBHelper;
import com.jalsalio.impactmob.db.table.TableUploads;
import com.jalsalio.impactmob.db.table.TableUploads.ChunkFile;
import com.jalsalio.impactmob.db.table.TableUploads.Upload;
import com.jalsalio.impactmob.db.table.TableUploads.Upload.FileType;
import com.jalsalio.impactmob.db.table.TableUploads.Upload.Status;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqFileUpload;
import com.jalsalio.impactmob.net.model.ReqRegistration;
import com.jalsalio.impactmob.net.model.ResFileUpload;
import com.jalsalio.impactmob.net.model.ResRegistration;
import com.jalsalio.stubserver.ImpactServer;
import com.jalsalio.uploadservice.AbstractUploadServiceReceiver;
import com.jalsalio.uploadservice.UploadRequest;
import com.jalsalio.uploadservice.UploadService;
import com.jalsalio.utils.DialogManager;
import com.jalsalio.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The public calls that the app itself does not make. */
public class LibraryTest extends ImpactTestBase {

	/**
	 * Writes size zero bytes to a new file in the temporary folder; only the length matters to the
	 * tests, and a size of 0 gives an empty file.
	 */
	private File file(String name, int size) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	@Test
	public void updateChangesAKnownRegistrationOnly() throws Exception {
		// The stub server answers update with status 2 and the same user id for a known
		// registration; the same request with an email it does not know gets status 0.
		UserCredentials user = signIn(LogInStatus.LOGGED_IN);
		ReqRegistration changed = AppImpact.getPrefManager().getUserRegistration();
		changed.setStreet("Marylebone Road");
		ResRegistration res = ImpactClient.update(changed);
		assertEquals("2", res.getStatus());
		assertEquals(user.getUserId(), res.getUserId());

		changed.setEmail("nobody@example.org");
		assertEquals("0", ImpactClient.update(changed).getStatus());
	}

	@Test
	public void aWholeFileUploadReportsProgressCompletionAndError() throws Exception {
		final List<String> heard = new ArrayList<String>();
		// Each callback is recorded as a string in order, so the last entry shows how a run ended:
		// "progress N", "code message", or the simple name of the exception.
		new AbstractUploadServiceReceiver() {
			@Override
			public void onProgress(String uploadId, int progress) {
				heard.add("progress " + progress);
			}

			@Override
			public void onCompleted(String uploadId, int code, String message) {
				heard.add(code + " " + message);
			}

			@Override
			public void onError(String uploadId, Exception exception) {
				heard.add(exception.getClass().getSimpleName());
			}
		}.register(Robolectric.buildActivity(ActivityFeedBack.class).setup().get());

		UserCredentials user = signIn(LogInStatus.LOGGED_IN);
		Upload upload = new Upload(file("report.pdf", 10000), new Date(), FileType.PICTURE, "notes");
		// createUpload returns the row id, which is put on the Upload before the request is built
		// from it.
		upload.setId(TableUploads.createUpload(upload));
		// startUpload only records the service intent, and runService then runs it.
		UploadService.startUpload(new ReqFileUpload(user, upload).createRequest(app));
		runService();
		// For a completed entry such as "200 body", substring(4) removes the three-digit code and
		// its space, leaving the response body for ResFileUpload to parse.
		String completed = heard.get(heard.size() - 1);
		assertTrue(heard.contains("progress 100"));
		assertEquals(1, new ResFileUpload(completed.substring(4)).getStatus());
		ImpactServer.Upload received = server.getUploads(user.getUserId()).get(0);
		// No fix was set in this test, and the location header arrives as 0.0,0.0.
		assertEquals("0.0,0.0", received.headers.get("locheader"));
		assertEquals("notes", received.headers.get("comments"));
		assertEquals(10000, received.file.length());
		// The success notification reads the success string, a space and the file name; the
		// failure check below reads the first notification again.
		assertEquals(app.getString(R.string.msg_upload_success) + " report.pdf", notificationText());

		// With the server stopped, the same upload must end in onError with a ConnectException and
		// a failure notification.
		server.stop();
		UploadService.startUpload(new ReqFileUpload(user, upload).createRequest(app));
		runService();
		assertEquals(ConnectException.class.getSimpleName(), heard.get(heard.size() - 1));
		assertEquals(app.getString(R.string.msg_upload_failed) + " report.pdf", notificationText());
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the content text of the first notification posted, and throws
		// IndexOutOfBoundsException if none was posted.
		return shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString();
	}

	private void runService() {
		// Runs the recorded service intent synchronously on the test thread, then idles the looper
		// so the service's broadcasts reach the receiver.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(UploadService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUploadRequestNeedsAnHttpUrlAndFilesThatExist() throws Exception {
		String url = ImpactClient.getServiceUrl() + "/upload";
		// The first request has no file, the second names a file that does not exist and the third
		// has an ftp URL; startUpload must refuse each one by throwing.
		UploadRequest[] bad = {new UploadRequest(app, "1", url), new UploadRequest(app, "2", url),
				new UploadRequest(app, "3", "ftp://127.0.0.1/upload")};
		bad[1].addFileToUpload(new File(tmp.getRoot(), "gone.jpg").getPath(), "files", "gone.jpg", null);
		bad[2].addFileToUpload(file("here.jpg", 1).getPath(), "files", "here.jpg", null);
		for (UploadRequest request : bad) {
			try {
				UploadService.startUpload(request);
				fail();
			} catch (IllegalArgumentException | MalformedURLException expected) {
			}
		}
		// A refused request must not have started the service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void aRowWithTheSamePathIsOverwrittenAndReadBack() throws Exception {
		File clip = file("clip.3gp", 1);
		long id = TableUploads.createUpload(new Upload(clip, new Date(), FileType.VIDEO, "first"));
		Upload again = new Upload(clip, new Date(), FileType.VIDEO, Status.COMPLETED, "second");
		// A second insert for the same path returns the first row's id and replaces that row's
		// values; a different path adds a row, so two rows remain.
		assertEquals(id, TableUploads.createUpload(again));
		TableUploads.createUpload(new Upload(file("other.jpg", 1), new Date(), FileType.PICTURE, "third"));

		ArrayList<Upload> rows = TableUploads.getUploads();
		assertEquals(2, rows.size());
		// The clip's row comes first and carries the second insert's comments, status and type.
		Upload row = rows.get(0);
		assertEquals(clip.getAbsolutePath(), row.getFile().getAbsolutePath());
		assertEquals("second", row.getComments());
		assertEquals(Status.COMPLETED, row.getStatus());
		assertEquals(FileType.VIDEO, row.getType());
	}

	@Test
	public void splitFileCutsThreeMegabyteParts() throws Exception {
		// 7 MiB in 3 MiB parts gives 3, 3 and 1 MiB, reported to the listener in order; the third
		// part's name ends .003.
		File video = file("big.mp4", 7 * 1024 * 1024);
		final List<File> parts = new ArrayList<File>();
		FileUtils utils = new FileUtils();
		utils.setOnFileSplitListener(new FileUtils.OnFileSplitListener() {
			@Override
			public void onFileSplitted(File file, int part) {
				parts.add(file);
			}
		});
		utils.splitFile(video);
		assertEquals(3, parts.size());
		assertEquals("big.mp4.003", parts.get(2).getName());
		assertEquals(3 * 1024 * 1024, parts.get(0).length());
		assertEquals(3 * 1024 * 1024, parts.get(1).length());
		assertEquals(1024 * 1024, parts.get(2).length());

		try {
			// A file that does not exist makes splitFile throw IOException.
			utils.splitFile(new File(tmp.getRoot(), "gone.mp4"));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void aVersionOneDatabaseIsUpgraded() throws Exception {
		// A version-1 database with only the listed uploads columns is made under the helper's
		// file name. The next insert opens it through the helper, which must bring it up to date
		// before a ChunkFile row can be stored and counted.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(ImpactDBHelper.DB_NAME), null);
		old.execSQL("CREATE TABLE uploads(_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT, upload_time DATETIME, path TEXT, comments TEXT, status TEXT, type TEXT)");
		old.setVersion(1);
		old.close();
		TableUploads.createUpload(new ChunkFile(file("clip.3gp", 1), new Date(), FileType.VIDEO, Status.IN_PROGRESS, "", 1, 1));
		assertEquals(1, TableUploads.getUploads().size());
	}

	@Test
	public void infoIsShownInADialog() {
		ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
		new DialogManager(home).showInfo("Impact", "Saved");
		// The message is checked without idling the looper, so showInfo must show the dialog at
		// once.
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
