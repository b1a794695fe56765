/*
 * Turns one chunk of a split file into a multipart UploadRequest aimed at SERVICE_URL +
 * /upload_video. Besides the chunk file, it sends headers describing the piece: total part count,
 * this part's index, file name, upload time and file type, plus user, device, optional location
 * and optional comments. setLocation must be called before createRequest for the location header
 * to appear. The request gets the same resource-based notification texts as a whole-file upload
 * and is validated before it is returned.
 */
package com.jalsalio.impactmob.net.model;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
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

public class ReqSplitFileUpload {
	private static final String KEY_FILES = "files";
	
	private static final String HEADER_USERID = "useridheader";
	private static final String HEADER_LOCATION = "locheader";
	private static final String HEADER_DEVICE_ID = "deviceidheader";
	private static final String HEADER_REF_ID = "refid";
	private static final String HEADER_TIMESTAMP = "timestamp";
	private static final String HEADER_FILE_TYPE = "filetypeheader";
	private static final String HEADER_FILE_NAME = "filename";
	private static final String HEADER_COMMENTS = "comments";
	private static final String HEADER_FILEPARTIAL_ID = "filepartialid";
	private static final String HEADER_TOTAL_PIECES = "totalPieces";

	private TableUploads.ChunkFile chunk;
	private UserCredentials user;
	/**
	 * Stays null unless setLocation is called; unlike the whole-file upload, location comes from a
	 * Location fix, not from the user credentials.
	 */
	private Location location;

	public ReqSplitFileUpload(UserCredentials user, TableUploads.ChunkFile chunk) {
		this.user = user;
		this.chunk = chunk;
	}
	public void setLocation(Location location){
		this.location = location;
	}
	public UploadRequest createRequest(Context context) {
		UploadRequest req = new UploadRequest(context,
				String.valueOf(chunk.getId()), ImpactClient.getServiceUrl()
						+ "/upload_video");
		File file = chunk.getFile();
		req.addFileToUpload(file.getAbsolutePath(), KEY_FILES, file.getName(),
				null);
		req.addHeader(HEADER_USERID, String.valueOf(user.getUserId()));
		// Both counts go as decimal strings; for example, getTotalParts returning 5 sends
		// totalPieces "5".
		req.addHeader(HEADER_TOTAL_PIECES,String.valueOf(chunk.getTotalParts()));
		req.addHeader(HEADER_FILEPARTIAL_ID, String.valueOf(chunk.getCurrentPart()));
		// Without a fix the locheader header is omitted entirely; with one it is latitude and
		// longitude joined by a comma in double form, for example "51.5,-0.12".
		if (location != null)
		{
			req.addHeader(HEADER_LOCATION, location.getLatitude() + "," + location.getLongitude());
		}
		req.addHeader(HEADER_FILE_TYPE, chunk.getType().getValue());
		req.addHeader(HEADER_DEVICE_ID, AppImpact.getPrefManager().getDeviceID());
		req.addHeader(HEADER_FILE_NAME, chunk.getFile().getName());
		// The timestamp header carries the numeric value of getTime on the upload time, as a
		// decimal string.
		req.addHeader(HEADER_TIMESTAMP, String.valueOf(chunk.getTimeOfUpload().getTime()));
		// The comments header is added only when the comments are non-null and non-empty.
		if (!TextUtils.isEmpty(chunk.getComments())){
			req.addHeader(HEADER_COMMENTS, chunk.getComments());
		}
	
		Resources res = context.getResources();
		req.setNotificationConfig(R.drawable.ic_launcher,
				res.getString(R.string.app_name),
				res.getString(R.string.msg_uploading) + " "
						+ chunk.getFile().getName(),
				res.getString(R.string.msg_upload_success) + " "
						+ chunk.getFile().getName(),
				res.getString(R.string.msg_upload_failed) + " "
						+ chunk.getFile().getName(), false);
		// As with whole-file uploads, a validation error is only printed, and the request is
		// returned either way.
		try {
			req.validate();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		Log.d("Upload", "Url is " + ImpactClient.getServiceUrl() + "/upload_video");
		return req;

	}
}
