/*
 * Stores records of files to upload in the uploads table and reads them back. Upload and its
 * subclass ChunkFile turn themselves into ContentValues for writing, and createUpload inserts or
 * updates a row keyed by the file's absolute path. populateUploads rebuilds Upload objects from
 * the rows through the cursor constructor. createTable must have run, through the helper's
 * onCreate or onUpgrade, before any query.
 */
package com.jalsalio.impactmob.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsalio.utils.DBTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class TableUploads extends DBTable {
	public static final String TABLE_NAME = "uploads";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "file_name";
	/**
	 * Time of the upload
	 */
	public static final String COLUMN_UPLOAD_TIME = "upload_time";
	/**
	 * File Type 
	 */
	public static final String COLUMN_TYPE = "type";
	/**
	 * Path of the uploads
	 */
	public static final String COLUMN_PATH = "path";
	/**
	 * Comments of the uploads
	 */
	public static final String COLUMN_COMMENTS = "comments";
	/**
	 * Status of the uploads
	 */
	public static final String COLUMN_STATUS = "status";
	/**
	 * Total number of parts of a chunked upload
	 */
	public static final String COLUMN_TOTAL_NUMBER = "total_number";
	/**
	 * Current part of a chunked upload
	 */
	public static final String COLUMN_PARTS = "parts";
	/**
	 * Creates the table {@link #TABLE_NAME }
	 */
	private static final String CREATE_TABLE = "CREATE TABLE "
			+ TABLE_NAME + "(" 
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_NAME + " TEXT, " 
			+ COLUMN_UPLOAD_TIME + " DATETIME, "
			+ COLUMN_PATH + " TEXT, "
			+ COLUMN_COMMENTS + " TEXT,"
			+ COLUMN_STATUS + " TEXT, "
			+ COLUMN_TYPE + " TEXT, "
			+ COLUMN_TOTAL_NUMBER + " INTEGER, " 
			+ COLUMN_PARTS + " INTEGER" 
			+ ")";


	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Treats the absolute path as the key. If any row already has it, every such row is
	 * overwritten and the id of the first row ordered by upload time is returned; otherwise a new
	 * row is inserted and its row id is returned.
	 */
	public static long createUpload(Upload upload) {
		long id;
		SQLiteDatabase db = getDB();
		String selection = COLUMN_PATH + " = ?";
		String[] selectionArgs = {upload.file.getAbsolutePath()};
		Cursor c = db.query(TABLE_NAME, new String[]{COLUMN_ID}, selection, selectionArgs, null, null, COLUMN_UPLOAD_TIME);
		if ( c.moveToFirst() ) {
			id = c.getLong(c.getColumnIndex(COLUMN_ID));
			c.close();
			db.update(TABLE_NAME, upload.getValues(), selection, selectionArgs);
		} else {
			c.close();
			// insert reports -1 when the row could not be written, and that value is returned as
			// the id.
			id = db.insert(TABLE_NAME, null, upload.getValues());
		}
		return id;
	}


	/**
	 * Returns the list of the uploads
	 * @return the uploads stored in the table
	 */
	public static ArrayList<Upload> getUploads() {
		ArrayList<Upload> uploads = new ArrayList<Upload>();
		populateUploads(uploads);
		return uploads;
	}

	public static void populateUploads(ArrayList<Upload> uploads) {
		uploads.clear();
		SQLiteDatabase db = getDB();
		// The fifth argument is GROUP BY file_name, so rows sharing a file name collapse to one
		// Upload; for example, two uploads of a.jpg from different folders give one entry.
		Cursor c = db.query(TABLE_NAME, Upload.getProjection(),null,null,COLUMN_NAME, null, null);
		if ( c.moveToFirst() ) {
			while(!c.isAfterLast()) {
				uploads.add(new Upload(c));
				c.moveToNext();
			}
		}
		c.close();
	}

	public static class Upload {
		/**
		 * One ContentValues is shared by all instances, and each getValues call clears and refills
		 * it. A returned object therefore changes at the next call on any Upload.
		 */
		private static final ContentValues values = new  ContentValues();
		private long id;
		private File file;
		private Date timeOfUpload;
		private FileType type;
		private Status status;
		private String comments;
		public static String[] projection;

		public Upload(File file, Date timeOfUpload,FileType type,
				String comments) {
			this(file, timeOfUpload, type, Status.IN_QUEUE, comments);
		}

		public Upload(File file, Date timeOfUpload,FileType type,Status status,
				String comments) {
			this.file = file;
			this.timeOfUpload = timeOfUpload;
			this.type = type;
			this.status = status;
			// -1 marks an upload not yet tied to a row; callers record the row id with setId.
			this.id = -1;
			this.comments = comments;
		}

		public Upload(Cursor c) {
			file = new File(c.getString(c.getColumnIndex(COLUMN_PATH)));
			timeOfUpload = parseToDBDate(c.getString(c.getColumnIndex(COLUMN_UPLOAD_TIME)));
			// Enums are stored through toString, which gives the constant name, so valueOf reads
			// them back; a stored text that matches no name throws IllegalArgumentException.
			type = FileType.valueOf(c.getString(c.getColumnIndex(COLUMN_TYPE)));
			status = Status.valueOf(c.getString(c.getColumnIndex(COLUMN_STATUS)));
			id = c.getLong(c.getColumnIndex(COLUMN_ID));
			comments = c.getString(c.getColumnIndex(COLUMN_COMMENTS));
		}
		
		public void setStatus(Status status) {
			this.status = status;
		}
		
		public Status getStatus() {
			return status;
		}
		
		public void setId(long id) {
			this.id = id; 
		}
		
		public long getId() {
			return id;
		}
		
		public File getFile() {
			return file;
		}
		
		public FileType getType() {
			return type;
		}
		
		public Date getTimeOfUpload() {
			return timeOfUpload;
		}
		
		public String getComments() {
			return comments;
		}
		
		public ContentValues getValues() {
			values.clear();
			values.put(COLUMN_NAME, file.getName());
			// The time is written as text by formatToDBDate and read back by parseToDBDate in the
			// cursor constructor.
			values.put(COLUMN_UPLOAD_TIME, formatToDBDate(timeOfUpload));
			values.put(COLUMN_TYPE, type.toString());
			values.put(COLUMN_STATUS, status.toString());
			values.put(COLUMN_PATH, file.getAbsolutePath());
			values.put(COLUMN_COMMENTS, comments);
			return values;
		}

		public static String[] getProjection() {
			if ( projection == null ) {
				// The part columns are not listed, so rows read through this projection never
				// carry chunk details.
				projection = new String[] {COLUMN_ID, COLUMN_NAME, COLUMN_UPLOAD_TIME, COLUMN_TYPE, 
						COLUMN_STATUS, COLUMN_PATH, COLUMN_COMMENTS};
			}
			return projection;
		}
		
		public static enum FileType { VIDEO("3"), PICTURE("1"), AUDIO("2");
		private String value; 
		private FileType(String value) {
			this.value = value;
		}
		
		/**
		 * Returns the code the constant was built with; this is not what gets stored, since the
		 * table keeps the constant name.
		 */
		public String getValue() {
			return value;
		}
		}
		
		public static enum Status { IN_QUEUE, IN_PROGRESS, COMPLETED, FAILED; }
	}


	public static class ChunkFile extends Upload{
		private int currentPart;
		private int totalParts;

		public ChunkFile(File file, Date timeOfUpload, FileType type, Status status,
				String comments, int currentPart, int totalParts) {
			super(file, timeOfUpload, type, status, comments);
			this.totalParts = totalParts;
			this.currentPart = currentPart;
		} 

		public int getTotalParts() {
			return totalParts;
		}

		public int getCurrentPart() {
			return currentPart;
		}

		@Override
		public ContentValues getValues() {
			ContentValues values = super.getValues();
			// Adds the two part counters to the shared values filled by the superclass.
			values.put(COLUMN_PARTS, currentPart);
			values.put(COLUMN_TOTAL_NUMBER, totalParts);
			return values;
		}

		public String getOriginalFileName() {
			return null;
		}
	}
}
