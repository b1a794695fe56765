/*
 * A list screen for picking one media item. onCreate fills items with all external images and then
 * all external videos, each query newest first, and shows them through an ArrayAdapter that
 * displays MediaItem.toString. A tap packs the chosen item's type, uri string and name into result
 * extras and finishes. Callers start the screen with startActivity and a request code, then decode
 * the answer with getMediaItem.
 */
package com.jalsalio.mediapicker;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the device's images and videos, newest first within each kind, and returns the one picked.
 */
public class MediaPickerActivity extends ListActivity {

	private static final String EXTRA_TYPE = "com.jalsalio.mediapicker.EXTRA_TYPE";
	private static final String EXTRA_URI = "com.jalsalio.mediapicker.EXTRA_URI";
	private static final String EXTRA_NAME = "com.jalsalio.mediapicker.EXTRA_NAME";

	/**
	 * Filled once in onCreate, in display order, so list positions index straight into it.
	 */
	private ArrayList<MediaItem> items = new ArrayList<MediaItem>();

	public static void startActivity(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, MediaPickerActivity.class), requestCode);
	}

	/**
	 * The item that a RESULT_OK answer carries.
	 */
	public static MediaItem getMediaItem(Intent data) {
		// A missing type extra is read as an image; the uri is parsed back from the string the
		// click handler stored.
		return new MediaItem(data.getIntExtra(EXTRA_TYPE, MediaItem.TYPE_IMAGE),
				Uri.parse(data.getStringExtra(EXTRA_URI)), data.getStringExtra(EXTRA_NAME));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Images are added before videos, so every image is listed above every video; dates are
		// not merged across the two kinds.
		addItems(MediaItem.TYPE_IMAGE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		addItems(MediaItem.TYPE_VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		setListAdapter(new ArrayAdapter<MediaItem>(this, android.R.layout.simple_list_item_1, items));
	}

	private void addItems(int type, Uri contentUri) {
		Cursor c = getContentResolver().query(contentUri,
				new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
				null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
		// With no cursor, nothing of that kind is added and the other kind is still listed.
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			// Column 0 is _ID and column 1 is DISPLAY_NAME, as in the projection. Appending the id
			// to the collection uri gives the item's own uri.
			items.add(new MediaItem(type, ContentUris.withAppendedId(contentUri, c.getLong(0)), c.getString(1)));
		}
		c.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MediaItem item = items.get(position);
		Intent data = new Intent();
		data.putExtra(EXTRA_TYPE, item.type);
		// Stored as a string, because getMediaItem parses it back with Uri.parse.
		data.putExtra(EXTRA_URI, item.uri.toString());
		data.putExtra(EXTRA_NAME, item.name);
		setResult(RESULT_OK, data);
		finish();
	}
}
