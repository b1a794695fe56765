package com.jalsalio.impactapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.Settings;

import com.jalsalio.impactapp.fragment.FragmentAlertDialog;
import com.jalsalio.impactmob.db.ImpactDBHelper;
import com.jalsalio.uploadservice.UploadService;
import com.jalsalio.utils.DBApp;
import com.jalsalio.utils.ImpactPrefManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Impact App
 * 
 */
public class AppImpact extends DBApp {

	/**
	 * One formatter shared by getDate and formatDate, so text produced by formatDate parses back
	 * with getDate. SimpleDateFormat is not thread-safe, so call these from one thread at a time.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	public static final boolean DEBUGGABLE = false;
	private static Context ctx;

	private static final String APP_FOLDER_NAME = "impactupload";
	
	private static ImpactPrefManager prefManager;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The static accessors depend on these assignments. getPrefManager returns null until this
		// runs, and getImpactFolder's toast needs ctx.
		prefManager = ImpactPrefManager.getInstance(this);
		
		UploadService.NAMESPACE = "com.radieux.impactmob";
		
		initImageLoader(this);
		
		AppImpact.ctx = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jalsalio.utils.DBApp#initDBHelper()
	 */
	@Override
	public SQLiteOpenHelper initDBHelper() {
		return ImpactDBHelper.getInstance(this);
	}

	public static ImpactPrefManager getPrefManager() {
		return prefManager;
	}

	/**
	 * Retrieves the application base directory
	 */
	public static File getImpactFolder() {
		// The folder sits under the external storage root and is created on demand. If mkdirs
		// fails, a toast is shown but the File is still returned, and it may not exist.
		File root = Environment.getExternalStorageDirectory();
		File impactFolder = new File(root, APP_FOLDER_NAME);

		if (!impactFolder.exists()) {
			if (!impactFolder.mkdirs()) {
				showToast(ctx, "Unable to make directory");
			}
		}
		return impactFolder;
	}
	
	public static void initImageLoader(Context context) {
		// The disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes. LIFO loads the newest requests
		// first, and the worker threads run at NORM_PRIORITY - 2 = 3.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				// 50 Mb
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Converts date in provided in form of {@link String} to {@link Date} object
	 * @param dateStr : Date in the form {@link String}
	 * @return {@link Date} if parsing is successful, <b>null</b> if parsing is unsuccessful.
	 */
	public static Date getDate(String dateStr) {

		Date date = null;
		try {

			// A parse failure is swallowed, and the caller receives null.
			date = DATE_FORMAT.parse(dateStr);

		} catch (ParseException e) {
		}

		return date;
	}

	/**
	 * Formatts given {@link Date} object in the form of String
	 * @param dateOfBirth : {@link Date} object to be formatted
	 * @return <b>""(empty string)</b> if date provided is null, <br>
	 * else the formatted {@link String} value.
	 */
	public static String formatDate(Date dateOfBirth) {
		return dateOfBirth == null ? "" : DATE_FORMAT.format(dateOfBirth);
	}

	/**
	 * Returns an {@link FragmentAlertDialog} to be shown if user is not located
	 * 
	 * @param context
	 *            : Context to access resources
	 * @param alertDialogId
	 *            : ID to distinguish between different dialogs
	 */
	public static FragmentAlertDialog getGoToSettingsAlert(Context context,
			int alertDialogId) {

		Resources res = context.getResources();

		String title = res.getString(R.string.app_name);
		String message = res.getString(R.string.msg_unable_to_get_location);
		String positiveButton = res.getString(android.R.string.ok);
		String negativeButton = res.getString(android.R.string.cancel);

		FragmentAlertDialog fragment = FragmentAlertDialog.getInstance(
				alertDialogId, title, message, positiveButton, negativeButton);

		return fragment;
	}

	/**
	 * Launches location settings screen from your phone settings
	 */
	public static void goToLocationSettings(Context context) {

		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}

}
