/*
 * Opens the app's SQLite database, which holds only the uploads table, through one lazily made
 * shared helper.
 */
package com.jalsalio.impactmob.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalsalio.impactmob.db.table.TableUploads;

public class ImpactDBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "impact.sqlite3";
	public static final int DB_VERSION = 2;

	private static ImpactDBHelper instance;

	/**
	 * The first call's Context is the one handed to the helper; later calls reuse the instance and
	 * ignore their argument.
	 */
	public static SQLiteOpenHelper getInstance(Context c) {
		if ( instance == null )
			instance = new ImpactDBHelper(c);
		return instance;
	}


	private ImpactDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TableUploads.createTable(db);
	}

	/**
	 * Runs when the stored database version is below DB_VERSION: the uploads table is made anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first discards every stored upload row; none is carried over to the new schema.
		db.execSQL("DROP TABLE IF EXISTS " + TableUploads.TABLE_NAME);
		TableUploads.createTable(db);
	}
}
