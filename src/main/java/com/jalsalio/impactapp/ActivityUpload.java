/*
 * A screen where the user captures or picks a single media file (audio recording, camera video,
 * camera photo, or a gallery item), sees its name, time and preview, and hands it to
 * UploadService. The launch extra fixes the upload kind, and the start button dispatches through
 * startCapture to the recorder, a camera intent or the media picker. Camera and picker results
 * come back in onActivityResult, which sets the shared fileToUpload. Camera results then upload at
 * once, while audio and gallery files wait for the Upload button. Confirmation dialogs report back
 * by id to onPostiveButtonClicked. A Play services location client is built in onCreate, connected
 * in onResume and disconnected in onPause, so that upload can attach the last known location.
 */
package com.jalsalio.impactapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationServices;
import com.jalsalio.impactapp.fragment.FragmentAlertDialog;
import com.jalsalio.impactmob.db.table.TableUploads;
import com.jalsalio.impactmob.db.table.TableUploads.ChunkFile;
import com.jalsalio.impactmob.db.table.TableUploads.Upload;
import com.jalsalio.impactmob.db.table.TableUploads.Upload.FileType;
import com.jalsalio.impactmob.db.table.TableUploads.Upload.Status;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.models.UserCredentials.LogInStatus;
import com.jalsalio.impactmob.net.model.ReqSplitFileUpload;
import com.jalsalio.mediapicker.MediaItem;
import com.jalsalio.mediapicker.MediaPickerActivity;
import com.jalsalio.uploadservice.UploadService;
import com.jalsalio.utils.AudioRecorder;
import com.jalsalio.utils.DialogManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUpload extends FragmentActivity implements
		FragmentAlertDialog.AlertDialogListener, ConnectionCallbacks,
		OnConnectionFailedListener {

	/**
	 * Used as the fragment tag of the upload-without-comment dialog and also as the log tag in
	 * onActivityResult.
	 */
	private static final String TAG_ALERT = "alert";

	private static final String TAG_UPLOADING_FILE = "uploading_file";
	private static final String TAG_CANCEL_CONFIRM = "cancel_confirm";
	private static final String TAG_LOCATION_NOT_AVAILABLE = "location_not_available";

	
	/**
	 * Request codes for startActivityForResult and the Play services error dialog; they must stay
	 * distinct from each other and from REQUEST_VIDEO_CAPTURE so onActivityResult can tell the
	 * results apart.
	 */
	private static final int REQUEST_GALLERY = 102;
	private static final int REQUEST_IMAGE_CAPTURE = 103;
	private static final int REQUEST_PLAY_SERVICES = 104;
	
	/**
	 * Upload kinds carried in EXTRA_UPLOAD by the start helpers and read back in onCreate.
	 */
	private static final int AUDIO_UPLOAD = 2;
	private static final int VIDEO_UPLOAD = 1;
	private static final int PHOTO_UPLOAD = 3;
	private static final int GALLERY_UPLOAD = 4;

	/**
	 * Dialog ids given to FragmentAlertDialog.getInstance and returned to onPostiveButtonClicked;
	 * they are compared only with dialog ids, so sharing a value with a request code has no
	 * effect.
	 */
	private static final int DIALOG_UPLOAD_WITHOUT_CMT = 100;
	private static final int DIALOG_UPLOADING_FILE = 102;
	private static final int DIALOG_FILE_EXISTS = 103;
	private static final int DIALOG_CANCEL_CONFIRM = 104;
	private static final int DIALOG_LOCATION_NOT_AVAILABLE = 105;

	/**
	 * Created files are named prefix + FORMAT + extension, e.g. a photo taken on 5 March 2015 at
	 * 14:07:09 becomes impact_05-03-15_14_0709.jpg.
	 */
	private static final String FILE_PREFIX = "impact_";
	
	private DialogManager dialogManager;

	private MediaPlayer mPlayer;
	private EditText fieldVideoComments;
	private ImageView btnAudioStatus;
	private ImageView imgFile;
	private TextView fieldFileName;
	private TextView fieldTime;
	private ImageLoader imgLoader;
	private AudioRecorder recorder;
	/**
	 * Fixed for the life of the screen; selects labels, which buttons show, what startCapture does
	 * and the FileType sent.
	 */
	int typeOfUpload;
	/**
	 * The file waiting to be uploaded; null means nothing is ready, and a non-null value makes the
	 * start button ask before replacing it.
	 */
	private ImpactFile fileToUpload;
	/**
	 * Holds the file being recorded until the recording stops, when it becomes fileToUpload.
	 */
	private ImpactFile tmpAudioFile;
	private static final int REQUEST_VIDEO_CAPTURE = 101;
	private static final String EXTRA_UPLOAD = "com.radieux.impactapp.ActivityUpload.EXTRA_UPLOAD";

	/**
	 * Second-resolution pattern, so two files of the same type created within one second get the
	 * same name and createFile throws.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat(
			"dd-MM-yy_HH_mmss", Locale.getDefault());
	private static final SimpleDateFormat FORMAT_CAPTURE_TIME = new SimpleDateFormat(
			"dd-MM-yy HH:mm:ss", Locale.getDefault());
	/**
	 * Stored as the tag of the start label to mark whether audio recording is running; the tag is
	 * null before the first press.
	 */
	private static final int STATUS_RECORDING = -1;
	private static final int STATUS_NOT_RECORDING = -2;
	
	/**
	 * Built only when Play services are available at onCreate; otherwise it stays null, and
	 * onResume and onPause skip it.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * First set in onConnected and refreshed in upload while the client is connected.
	 */
	private Location mLastLocation;

	/**
	 * Each start helper opens this screen with one upload kind in EXTRA_UPLOAD.
	 */
	public static void startVideoUploadActivity(Context c) {
		Intent i = new Intent(c, ActivityUpload.class);
		i.putExtra(EXTRA_UPLOAD, VIDEO_UPLOAD);
		c.startActivity(i);
	}
	
	public static void startGalleryUploadActivity(Context c) {
		Intent i = new Intent(c, ActivityUpload.class);
		i.putExtra(EXTRA_UPLOAD, GALLERY_UPLOAD);
		c.startActivity(i);
	}

	public static void startAudioUploadActivity(Context c) {
		Intent i = new Intent(c, ActivityUpload.class);
		i.putExtra(EXTRA_UPLOAD, AUDIO_UPLOAD);
		c.startActivity(i);
	}
	
	public static void startPictureUploadActivity(Context c) {
		Intent i = new Intent(c, ActivityUpload.class);
		i.putExtra(EXTRA_UPLOAD, PHOTO_UPLOAD);
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_upload);
		dialogManager = new DialogManager(this);
		// The client is built here, before onResume, so the first onResume can connect it.
		checkGooglePlayAvailability();
		btnAudioStatus = (ImageView) findViewById(R.id.imgStatus);
		imgFile = (ImageView) findViewById(R.id.imgFile);
		imgLoader = ImageLoader.getInstance();
		fieldVideoComments = (EditText) findViewById(R.id.fieldVieoComment);
		// A launch without the extra behaves as a video upload.
		typeOfUpload = getIntent().getIntExtra(EXTRA_UPLOAD, VIDEO_UPLOAD);
		View layoutUploadButton = findViewById(R.id.layoutUploadButtons);
		
		// Audio, gallery and photo relabel the screen. Video keeps the layout's own texts.
		if (typeOfUpload == AUDIO_UPLOAD) {
			TextView lblActivityName = (TextView) findViewById(R.id.lblActivityName);
			TextView lblCapture = (TextView) findViewById(R.id.lblStartCapture);
			lblActivityName.setText(R.string.my_audio);
			fieldVideoComments.setHint(R.string.audio_comments);
			lblCapture.setText(R.string.msg_start_capture_audio);

			// Toggles playback of the finished recording; a tag of "p" means playing and a null
			// tag means stopped.
			btnAudioStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fileToUpload != null) {
						String status = (String) btnAudioStatus.getTag();
						if (status != null) {
							if (mPlayer != null) {
								mPlayer.release();
							}
							btnAudioStatus.setTag(null);
							btnAudioStatus.setImageResource(R.drawable.btn_play);
						} else {
							mPlayer = MediaPlayer.create(ActivityUpload.this,						
									Uri.fromFile(fileToUpload.getFile()));
							mPlayer.start();
							// Resets the icon and tag when playback ends, so the next tap starts
							// it again.
							mPlayer.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
									btnAudioStatus.setTag(null);
									btnAudioStatus
											.setImageResource(R.drawable.btn_play);
								}
							});
							btnAudioStatus.setTag("p");
							btnAudioStatus
									.setImageResource(R.drawable.btn_pause);
						}
					}
				}
			});
		} else if (typeOfUpload == GALLERY_UPLOAD) {
			TextView lblActivityName = (TextView) findViewById(R.id.lblActivityName);
			TextView lblCapture = (TextView) findViewById(R.id.lblStartCapture);
			lblActivityName.setText(R.string.my_gallery_media);
			fieldVideoComments.setHint(R.string.media_comments);
			lblCapture.setText(R.string.msg_start_capture_gallery);
		} else if (typeOfUpload == PHOTO_UPLOAD) {
			TextView lblActivityName = (TextView) findViewById(R.id.lblActivityName);
			TextView lblCapture = (TextView) findViewById(R.id.lblStartCapture);
			lblActivityName.setText(R.string.my_photo);
			fieldVideoComments.setHint(R.string.photo_comments);
			lblCapture.setText(R.string.msg_start_capture_photo);
			// Photo and video hide the upload buttons because onActivityResult uploads those
			// captures right after the camera returns.
			layoutUploadButton.setVisibility(View.GONE);
		} else if (typeOfUpload == VIDEO_UPLOAD) {
			layoutUploadButton.setVisibility(View.GONE);
		}
		
		fieldFileName = (TextView) findViewById(R.id.fieldFileName);

		fieldTime = (TextView) findViewById(R.id.fieldCapturedTime);
		View btnHome = findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLogin.startActivity(ActivityUpload.this);
			}
		});
		final View btnStartCapture = findViewById(R.id.btnStart);
		final TextView lblStart = (TextView) findViewById(R.id.lblStart);
		// The gallery flow picks an existing file, so the start label reads select instead of
		// start.
		if (typeOfUpload == GALLERY_UPLOAD) {
			lblStart.setText(R.string.select);
		}
		btnStartCapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Replacing a pending file needs confirmation; the positive answer to
				// DIALOG_FILE_EXISTS clears it and restarts the capture.
				if (fileToUpload != null) { 
					FragmentAlertDialog dialog = getFileExist();
					dialog.show(getSupportFragmentManager(), "fragment_file_exists");
				} else {
					startCapture(typeOfUpload, lblStart);
				}
			}
		});
		final View btnUpload = findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Null for gallery uploads, in which case the picked file's own type is used
				// further down.
				FileType fileType = getFileType(typeOfUpload);
				if (fileToUpload == null) {
					String msg ;
					if (typeOfUpload == GALLERY_UPLOAD) {
						// The template is filled with the word from getType, e.g. "audio" for an
						// audio upload.
						msg = String.format(getResources().getString(
								R.string.msg_no_file_to_upload_select), getType(typeOfUpload));
					} else {
					msg = String.format(getResources().getString(
							R.string.msg_no_file_to_upload), getType(typeOfUpload));
					}
					dialogManager.showWarning(getResources().getString(R.string.app_name), msg);
				
				} else {
					Editable cmt = fieldVideoComments.getText();
					String strCmt = "";
					if (cmt != null) {
						strCmt = cmt.toString();
					}
					// An empty comment asks first; the positive answer uploads with an empty
					// comment from onPostiveButtonClicked.
					if (TextUtils.isEmpty(strCmt)) {
						FragmentAlertDialog alert = getUploadWithoutCommentDialog();
						alert.show(getSupportFragmentManager(), TAG_ALERT);
					} else {
						if (fileType == null) {
							fileType = fileToUpload.getFileType();
						}
						if (AppImpact.isNetConnected(ActivityUpload.this)) {
							boolean uploaded = upload(fileToUpload.getFile(),
									fileType,
									strCmt);
							// The progress dialog appears only when upload accepted the user; its
							// OK button closes the screen.
							if (uploaded) {
								FragmentAlertDialog uploadInprogress = getUploadingFileDialog(fileToUpload
										.getFile());
								uploadInprogress.show(
										getSupportFragmentManager(),
										TAG_UPLOADING_FILE);
							}
						} else {
							dialogManager.showError(getResources().getString(R.string.app_name), 
									getResources().getString(R.string.msg_no_network_connection));
						}
					}
				}
			}
		});

		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The positive answer only clears the pending file. The screen stays open.
				getCancelConfirm()
						.show(getSupportFragmentManager(), TAG_CANCEL_CONFIRM);
			}
		});
	}
	/**
	 * On success the location client is built. Any other status shows the Play services error
	 * dialog, and its result arrives in onActivityResult under REQUEST_PLAY_SERVICES, which leaves
	 * the pending file in place.
	 */
	private void checkGooglePlayAvailability() {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        switch (status) {
        case ConnectionResult.SUCCESS:
            // Google Play services was found and is up-to-date.
        	buildGoogleApiClient();
            break;
        default:
           GooglePlayServicesUtil.showErrorDialogFragment(status, this, REQUEST_PLAY_SERVICES); 
           break;
        }
	}
	

	@Override
	public void onPostiveButtonClicked(int dialogId) {
		
		// Routes each confirmation by the id it was created with; onNegativeButtonClicked does
		// nothing, so a negative answer just dismisses.
		if (dialogId == DIALOG_UPLOAD_WITHOUT_CMT) {
			FileType fileType = getFileType(typeOfUpload);
			if (fileType == null) {
				// Gallery uploads have no kind-based type, so the type stored on the picked file
				// is used.
				fileType = fileToUpload.getFileType();
			}
			boolean uploaded = upload(fileToUpload.getFile(),
					fileType, "");
			if (uploaded) {
				FragmentAlertDialog uploadInprogress = getUploadingFileDialog(fileToUpload
						.getFile());
				uploadInprogress.show(getSupportFragmentManager(),
						TAG_UPLOADING_FILE);
			}
		} else if (dialogId == DIALOG_UPLOADING_FILE) {
			// Reached after the request was handed to UploadService, so closing the screen ends
			// this activity's part of the upload.
			finish();
		} else if (dialogId == DIALOG_FILE_EXISTS) {
			resetFile();
			// Goes through the overload that looks up the start label, since the dialog callback
			// has no view at hand.
			startCapture(typeOfUpload);

		} else if (dialogId == DIALOG_CANCEL_CONFIRM) {
			resetFile();
		} else if (dialogId == DIALOG_LOCATION_NOT_AVAILABLE) {
			// The location-not-available dialog sends the user to the device location settings.
			AppImpact.goToLocationSettings(this);
		}
	}
	
	private FragmentAlertDialog getUploadWithoutCommentDialog() {
		Resources res = getResources();
		String title = res.getString(R.string.app_name);
		String message = res.getString(R.string.msg_upload_without_comments);
		String positiveButton = res.getString(android.R.string.ok);
		String negativeButton = res.getString(android.R.string.cancel);
		FragmentAlertDialog fragment = FragmentAlertDialog.getInstance(DIALOG_UPLOAD_WITHOUT_CMT, title, message, positiveButton,
				negativeButton);
		return fragment;
	}

	/**
	 * Overload for callers without the label; the two-argument form needs it for the audio
	 * recording state.
	 */
	private void startCapture(int typeOfUpload) {
		TextView lblStart = (TextView) findViewById(R.id.lblStart);
		startCapture(typeOfUpload, lblStart);
	}
	
	private void startCapture (int typeOfUpload, TextView lblStart) {
		
		// Video and photo demand a comment before opening the camera, because their result is
		// uploaded straight away with the comment field's text; gallery and audio wait for the
		// Upload button instead.
		switch (typeOfUpload) {
		case AUDIO_UPLOAD:
			try {
				// Recorder failures are only printed, leaving the label and pending file as they
				// were.
				startAudioCapture(lblStart);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case VIDEO_UPLOAD:
			Editable txtEditable = fieldVideoComments.getText();
			if (!TextUtils.isEmpty(txtEditable)) {
				startVideoCapture();

			} else {
				Toast.makeText(this, R.string.msg_upload_enter_comments, Toast.LENGTH_SHORT).show();
			}
			break;
		case PHOTO_UPLOAD:
			txtEditable = fieldVideoComments.getText();
			if (!TextUtils.isEmpty(txtEditable)) {
				startImageCapture();
			} else {
				Toast.makeText(this, R.string.msg_upload_enter_comments, Toast.LENGTH_SHORT).show();
			}
			break;
			
		case GALLERY_UPLOAD:
			MediaPickerActivity.startActivity(this, REQUEST_GALLERY);
			break;
		}
	}

	private FragmentAlertDialog getUploadingFileDialog(File file) {
		Resources res = getResources();
		String title = res.getString(R.string.app_name);
		// The template receives the file name, e.g. impact_05-03-15_14_0709.3gp.
		String message = String.format(res.getString(R.string.msg_uploading_files), file.getName());
		
		String positiveButton = res.getString(android.R.string.ok);
		FragmentAlertDialog fragment = FragmentAlertDialog.getInstance(
				DIALOG_UPLOADING_FILE, title, message, positiveButton);
		return fragment;
	}
	private FragmentAlertDialog getFileExist() {
		Resources res = getResources();
		String title = res.getString(R.string.app_name);
		String message = res.getString(R.string.msg_file_exists);
		
		String positiveButton = res.getString(android.R.string.ok);
		String negativeButton = res.getString(android.R.string.cancel);
		FragmentAlertDialog fragment = FragmentAlertDialog.getInstance(
				DIALOG_FILE_EXISTS, title, message, positiveButton, negativeButton);
		return fragment;
	}
	
	private FragmentAlertDialog getCancelConfirm() {
		Resources res = getResources();
		String title = res.getString(R.string.app_name);
		String message = res.getString(R.string.msg_cancel_confirm);
		String positiveButton = res.getString(android.R.string.ok);
		String negativeButton = res.getString(android.R.string.cancel);
		FragmentAlertDialog fragment = FragmentAlertDialog.getInstance(DIALOG_CANCEL_CONFIRM, title, message, positiveButton, negativeButton);
		return fragment;
	}
	
	/**
	 * Clears the pending file and puts the name, time and preview areas back to their no-file
	 * state.
	 */
	private void resetFile() {
		fileToUpload = null;
		updateFileInfo(fileToUpload);
		updatePreviewImage(fileToUpload);
	}

	@Override
	public void onNegativeButtonClicked(int dialogId) {
	}
	
	/**
	 * Word used in the no-file warnings; gallery and any unknown kind fall to "media".
	 */
	private String getType(int type) {
		String s;
		switch (type) {
		case VIDEO_UPLOAD:
			s = "video"; 
			break;
		case AUDIO_UPLOAD:
			s = "audio";
			break;
		case PHOTO_UPLOAD:
			s = "picture";
			break;

		default:
			s = "media";
			break;
		}
		return s;
	}
	
	/**
	 * Null for gallery and any unknown kind; callers then fall back to ImpactFile.getFileType.
	 */
	private FileType getFileType(int type) {
		FileType fileType;
		switch (type) {
		case VIDEO_UPLOAD:
			fileType = FileType.VIDEO; 
			break;
		case AUDIO_UPLOAD:
			fileType = FileType.AUDIO;
			break;
		case PHOTO_UPLOAD:
			fileType = FileType.PICTURE;
			break;

		default:
			fileType = null;
			break;
		}
		return fileType;
	}
	/**
	 * Works as a toggle driven by the label's tag. The first press creates a recorder on a new
	 * .3gp file and starts recording. The next press stops and releases it, then promotes the file
	 * to fileToUpload. A later press creates a fresh recorder and file. If startRecording throws,
	 * the tag stays unchanged, so the next press tries to start the same recorder again.
	 */
	private void startAudioCapture(TextView lblStart) throws IllegalStateException, IOException {
		
		if (recorder == null) {
			ImpactFile audioFile = createFile(FileType.AUDIO);
			recorder = new AudioRecorder(audioFile.getFile());
			tmpAudioFile = audioFile;
		}
		Integer status = (Integer) lblStart.getTag();
		if (status != null && status == STATUS_RECORDING) {
			recorder.stopRecording();
			recorder.release();
			recorder = null;

			fileToUpload = tmpAudioFile;
			btnAudioStatus.setImageResource(R.drawable.btn_play);
			updateFileInfo(fileToUpload);
			lblStart.setTag(STATUS_NOT_RECORDING);
			lblStart.setText(R.string.start);

		} else {
			try {
				// Keeping fileToUpload null while recording makes the next start press reach this
				// method to stop, instead of opening the file-exists dialog.
				fileToUpload = null;
				recorder.startRecording();
				lblStart.setTag(STATUS_RECORDING);
				lblStart.setText(R.string.stop);
				btnAudioStatus.setImageResource(R.drawable.ic_record_default);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording still running when the screen is destroyed is stopped and released so the
		// recorder does not stay held.
		if (recorder != null) {
			recorder.stopRecording();
			recorder.release();
			recorder = null;
		}
		// Stops a playback still running.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * An empty .jpg is created first and passed as EXTRA_OUTPUT so the camera app writes into it.
	 * fileToUpload points at it right away, and onActivityResult clears it if the camera does not
	 * return OK.
	 */
	private void startImageCapture() {
		
		try {
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			ImpactFile photoFile = createFile(FileType.PICTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile.getFile()));
			// start the image capture Intent
		    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
			fileToUpload = photoFile;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	protected void startVideoCapture() {

		try {
			Intent takeVideoIntent = new Intent(
					MediaStore.ACTION_VIDEO_CAPTURE);
			ImpactFile videoFile = createFile(FileType.VIDEO);
			// MediaStore quality 0 asks the camera app for low-quality video.
			takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(videoFile.getFile()));
			// Only when some app handles the capture intent is it launched and the file made
			// pending; otherwise the empty file stays on disk and fileToUpload is unchanged.
			if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
				fileToUpload = videoFile;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			
		} catch (IllegalStateException e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any non-OK result of a camera or the picker drops the pending file even though the empty
		// capture file already exists; the Play services error dialog's result leaves it.
		if (resultCode == RESULT_OK) {
			// Relies on fileToUpload having been set in startVideoCapture before the camera was
			// launched.
			if (requestCode == REQUEST_VIDEO_CAPTURE) {
				if (fileToUpload != null) {
					updateFileInfo(fileToUpload);
					updatePreviewImage(fileToUpload);
					if (AppImpact.isNetConnected(ActivityUpload.this)) {
						FileType fileType = getFileType(typeOfUpload);
						if (fileType == null) {
							fileType = fileToUpload.getFileType();
						}
						boolean uploaded = upload(fileToUpload.getFile(),
								fileType,
								fieldVideoComments.getText()
										.toString());
						if (uploaded) {
							FragmentAlertDialog uploadInprogress = getUploadingFileDialog(fileToUpload
									.getFile());
							uploadInprogress.show(
									getSupportFragmentManager(),
									TAG_UPLOADING_FILE);
						}
					} else {
						dialogManager.showError(getResources().getString(R.string.app_name), 
								getResources().getString(R.string.msg_no_network_connection));
					}
				}
			} else if (requestCode == REQUEST_GALLERY) {
				
				// The picked item's path is wrapped in a new ImpactFile, replacing any pending
				// file.
				MediaItem media = MediaPickerActivity.getMediaItem(data);
				// A picked video is uploaded as video and everything else as a picture.
				// The time shown as captured time is the moment of picking.
				fileToUpload = new ImpactFile(new File(media.getPath(this)), new Date());
				if (media.type == MediaItem.TYPE_VIDEO) {
					fileToUpload.setFileType(FileType.VIDEO);
				} else {
					fileToUpload.setFileType(FileType.PICTURE);
				}
				updateFileInfo(fileToUpload);
				updatePreviewImage(fileToUpload);
				
			} else if (requestCode == REQUEST_IMAGE_CAPTURE && fileToUpload != null) {
			
				// Same flow as the video result: show the file, then upload it with the comment
				// that startCapture required.
				updateFileInfo(fileToUpload);
				updatePreviewImage(fileToUpload);
				if (AppImpact.isNetConnected(ActivityUpload.this)) {
					FileType fileType = getFileType(typeOfUpload);
					if (fileType == null) {
						fileType = fileToUpload.getFileType();
					}
					boolean uploaded = upload(fileToUpload.getFile(),
							fileType,
							fieldVideoComments.getText()
									.toString());
					if (uploaded) {
						FragmentAlertDialog uploadInprogress = getUploadingFileDialog(fileToUpload
								.getFile());
						uploadInprogress.show(
								getSupportFragmentManager(),
								TAG_UPLOADING_FILE);
					}
				} else {
					dialogManager.showError(getResources().getString(R.string.app_name), 
							getResources().getString(R.string.msg_no_network_connection));
				}
			}

			// Every OK result, whatever its request code, logs the fixed object {"msg":"success"}
			// indented by 5 spaces.
			JSONObject json = new JSONObject();
			try {
				json.put("msg", "success");
				Log.d(TAG_ALERT, json.toString(5));
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (requestCode != REQUEST_PLAY_SERVICES) {
			fileToUpload = null;
		}
	}

	/**
	 * A file is shown through ImageLoader from its file URI in place of the status icon. With no
	 * file, the icon returns as a question mark. The audio flow never passes a file here, so its
	 * icon stays visible as the play button.
	 */
	private void updatePreviewImage(ImpactFile fileToUpload) {
		if (fileToUpload != null) {
			btnAudioStatus.setVisibility(View.GONE);
			imgFile.setVisibility(View.VISIBLE);
			imgLoader.displayImage(Uri.fromFile(fileToUpload.getFile())
					.toString(), imgFile);
		} else {
			imgFile.setVisibility(View.GONE);
			btnAudioStatus.setImageResource(R.drawable.ic_question_mark);
			btnAudioStatus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The time line is the captured_time string, a space, then FORMAT_CAPTURE_TIME of the file's
	 * date, e.g. 05-03-15 14:07:09.
	 */
	private void updateFileInfo(ImpactFile fileToUpload) {
		if (fileToUpload != null) {
			fieldFileName.setVisibility(View.VISIBLE);
			fieldFileName.setText(fileToUpload.getFile().getName());
			fieldTime.setText(new StringBuilder(
					getResources().getString(R.string.captured_time))
					.append(" ")
					.append(FORMAT_CAPTURE_TIME.format(fileToUpload
							.getUploadTime())).toString());
		} else {
			fieldFileName.setVisibility(View.GONE);
			fieldFileName.setText("");
			fieldTime.setText(R.string.msg_no_video_uploaded);
		}
	}

	private ImpactFile createFile(FileType fileType) throws IOException,
			IllegalStateException {
		String extension = "";
		// Video and audio get .3gp and pictures .jpg; any other type keeps an empty extension.
		switch (fileType) {
		case VIDEO:
		case AUDIO:
			extension = ".3gp";
			break;
		case PICTURE:
			extension = ".jpg";
			break;
		}
		Date dateCreation = new Date();
		String fileName = FORMAT.format(dateCreation);
		File storageDir = AppImpact.getImpactFolder();
		File file = new File(storageDir, FILE_PREFIX + fileName + extension);
		// createNewFile returns false when the name already exists, e.g. a second file within the
		// same second, which ends here as IllegalStateException that callers print.
		if (file.createNewFile()) {
			return new ImpactFile(file, dateCreation);
		} else {
			throw new IllegalStateException("Unable to create file");
		}

	}

	/**
	 * The ChunkFile row is written as IN_PROGRESS once the user is found logged in, so a refused
	 * upload leaves no row. Returns true exactly when the user is logged in, even if
	 * starting the request then failed with a toast. Callers use this to decide whether to show
	 * the uploading dialog.
	 */
	private boolean upload(File file, FileType fileType, String comments) {
		new Upload(file, new Date(), fileType, comments);
		boolean valid = false;
		UserCredentials user = AppImpact.getPrefManager()
				.getUserCredentials();
		// No stored credentials asks the user to register; credentials not in LOGGED_IN ask for
		// the passcode; both return false.
		if (user == null) {
			dialogManager
					.showWarning(getResources().getString(R.string.app_name),
							getResources().getString(
									R.string.msg_register_to_upload));
		} else if (user.getStatus() != LogInStatus.LOGGED_IN) {
			dialogManager.showWarning(getResources().getString(R.string.app_name), 
					getResources().getString(
							R.string.msg_passcode_to_upload));
		} else {
			valid = true;
			ChunkFile chunk = new ChunkFile(file, new Date(), fileType,
					Status.IN_PROGRESS, comments, 1, 1);
			// The row id from TableUploads is put on the chunk before the request is built from
			// it.
			long id = TableUploads.createUpload(chunk);
			chunk.setId(id);
			ReqSplitFileUpload requestFile = new ReqSplitFileUpload(user, chunk);
			// A location is attached only if one was already found since connecting; it is then
			// re-read from the client while it is connected. Without Play services the client is
			// never built, mLastLocation stays null, and uploads go without location.
			if (mLastLocation == null) {
				Toast.makeText(this, R.string.msg_no_location_available, Toast.LENGTH_SHORT).show();
			} else {
				Location fresh = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
				if (fresh != null) {
					mLastLocation = fresh;
				}
				requestFile.setLocation(mLastLocation);
			}
			
			try {
				// A request that cannot be built shows a failure toast, and its IN_PROGRESS row
				// stays in the table.
				UploadService.startUpload(requestFile.createRequest(this));
				
			} catch (IllegalArgumentException e) {
				AppImpact.showToast(this, R.string.msg_upload_failed);
				e.printStackTrace();
			} catch (MalformedURLException e) {
				AppImpact.showToast(this, R.string.msg_upload_failed);
				e.printStackTrace();
			}
		}
		return valid;
	}

	/**
	 * Pairs a file with the date shown as its captured time. Only gallery files get a fileType set
	 * here; captured files leave it null and rely on getFileType(typeOfUpload).
	 */
	private class ImpactFile {
		private File file;
		private FileType fileType;
		private Date uploadTime;

		public ImpactFile(File file, Date uploadTime) {
			this.file = file;
			this.uploadTime = uploadTime;
		}

		public void setFileType(FileType fileType) {
			this.fileType = fileType;
		}

		public FileType getFileType() {
			return fileType;
		}

		public File getFile() {
			return file;
		}

		public Date getUploadTime() {
			return uploadTime;
		}
	}
	/**
	 * Registers this activity for connection callbacks and adds the location API; connecting is
	 * left to onResume.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();	
	}

	@Override
	public void onConnected(Bundle data) {
		 mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
				 mGoogleApiClient);
		 if (mLastLocation == null) {
			 FragmentAlertDialog dialog = AppImpact.getGoToSettingsAlert(this, DIALOG_LOCATION_NOT_AVAILABLE);
			 dialog.show(getSupportFragmentManager(), TAG_LOCATION_NOT_AVAILABLE);
		 }
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Shows the Play services error dialog for the failure code; its result comes back under
		// REQUEST_PLAY_SERVICES.
		GooglePlayServicesUtil.showErrorDialogFragment(result.getErrorCode(), this, REQUEST_PLAY_SERVICES);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with onPause: the client connects each time the screen becomes active and
		// disconnects when it leaves.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only a connected client is disconnected; while it is disconnected, upload keeps the
		// location it already has.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

}
