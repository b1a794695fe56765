/*
 * Turns one stored upload record into a multipart UploadRequest aimed at SERVICE_URL + /upload.
 * The file goes as the files part. The user id, location, device id, file type and optional
 * comments ride as HTTP headers, not form fields. The request is then given notification texts
 * built from string resources plus the file name, and is validated before it is returned.
 */
package com.jalsalio.impactmob.net.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.jalsalio.impactapp.AppImpact;
import com.jalsalio.impactapp.R;
import com.jalsalio.impactmob.db.table.TableUploads;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.uploadservice.UploadRequest;

import java.io.File;
import java.net.MalformedURLException;

public class ReqFileUpload {
	private static final String KEY_USER_ID = "useridheader";
	private static final String KEY_FILES = "files";
	private static final String KEY_COMMENTS = "comments";
	private static final String KEY_DEVICE_HEADER="deviceidheader";
	private static final String KEY_FILE_TYPE_HEADER = "filetypeheader";
	private static final String KEY_LOCATION_HEADER="locheader";

	private TableUploads.Upload upload;
	private UserCredentials user;

	public ReqFileUpload(UserCredentials user, TableUploads.Upload upload) {
		this.upload = upload;
		this.user = user;
	}

	public UserCredentials getUser() {
		return user;
	}

	public UploadRequest createRequest(Context context) {
		// The upload's database id, as a string, serves as the request id; for example, id 42
		// gives "42".
		UploadRequest req = new UploadRequest(context,
				String.valueOf(upload.getId()), ImpactClient.getServiceUrl()
						+ "/upload");
		File file = upload.getFile();
		req.addFileToUpload(file.getAbsolutePath(), KEY_FILES, file.getName(),
				null);
		// Header values are strings, so the numeric user id is converted, while the location is
		// sent as whatever string the credentials hold.
		req.addHeader(KEY_USER_ID, String.valueOf(user.getUserId()));
        req.addHeader(KEY_LOCATION_HEADER, user.getLocation());
		// The device id comes from the app-wide preference manager, not from the upload record.
		req.addHeader(KEY_DEVICE_HEADER, AppImpact.getPrefManager().getDeviceID());
		req.addHeader(KEY_FILE_TYPE_HEADER, upload.getType().getValue());
		// TextUtils.isEmpty covers both null and "", so an empty comment sends no comments header
		// at all.
		if (!TextUtils.isEmpty(upload.getComments())){
			req.addHeader(KEY_COMMENTS, upload.getComments());
		}
	
		Resources res = context.getResources();
		// Each notification message is a resource string, a space, then the file name; for
		// example, msg_uploading followed by " clip.mp4".
		req.setNotificationConfig(R.drawable.ic_launcher,
				res.getString(R.string.app_name),
				res.getString(R.string.msg_uploading) + " "
						+ upload.getFile().getName(),
				res.getString(R.string.msg_upload_success) + " "
						+ upload.getFile().getName(),
				res.getString(R.string.msg_upload_failed) + " "
						+ upload.getFile().getName(), false);
		// A validation error is printed and not rethrown, so the request is returned whether or
		// not it passed.
		try {
			req.validate();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Log.d("Upload", "Url is " + ImpactClient.getServiceUrl() + "/upload");
		return req;

	}
}
