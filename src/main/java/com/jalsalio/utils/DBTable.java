/*
 * Static helpers that turn dates into "yyyy-MM-dd HH:mm:ss" text and back, and that cache the
 * writable database from DBApp.
 */
package com.jalsalio.utils;

import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DBTable {
    private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static String formatToDBDate(Date date) {
        // A null date becomes an empty string, not an exception.
        if (date == null)
            return "";
        return DB_DATE_FORMAT.format(date);
    }

    public static Date parseToDBDate(String strDate) {
        Date date = null;
        try {
            // Any parse failure, including null or empty input, is swallowed and the method
            // returns null.
            date = DB_DATE_FORMAT.parse(strDate);
        } catch (Exception e) {
        }
        return date;
    }

    private static SQLiteDatabase db;

    public static SQLiteDatabase getDB() {
        // The handle is fetched on the first call; every later call reuses the same one.
        if (db == null)
            db = DBApp.getDB();

        return db;
    }
}
