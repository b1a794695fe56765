/*
 * Value object that pairs a MediaStore content uri with a display name and a type code. getPath
 * resolves the uri to the file path column. toString returns the name, so an ArrayAdapter shows
 * the name as the row text.
 */
package com.jalsalio.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One image or video of the device's MediaStore.
 */
public class MediaItem {
	/**
	 * The type codes are also passed as an int intent extra by MediaPickerActivity.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_IMAGE = 1;

	public int type;
	public Uri uri;
	public String name;

	public MediaItem(int type, Uri uri, String name) {
		this.type = type;
		this.uri = uri;
		this.name = name;
	}

	/**
	 * The file path that MediaStore holds for this item, or null when it holds none.
	 */
	public String getPath(Context context) {
		String path = null;
		// Asks only for the DATA column and reads only the first row.
		Cursor c = context.getContentResolver().query(uri,
				new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				path = c.getString(0);
			}
			// The cursor is closed whether or not a row was found.
			c.close();
		}
		return path;
	}

	@Override
	public String toString() {
		return name;
	}
}
