/*
 * An Application base class that asks the subclass for its SQLite helper once in onCreate and
 * keeps it in a static field. This lets getDB, and DBTable through it, reach the database from
 * anywhere once the app has started. It also holds static helpers for checking connectivity and
 * showing short toasts.
 */
package com.jalsalio.utils;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public abstract class DBApp extends Application {

    public static SQLiteOpenHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        // This runs before any activity starts; a getDB call that comes earlier finds a null
        // helper and throws NullPointerException.
        dbHelper = initDBHelper();
    }

    public abstract SQLiteOpenHelper initDBHelper();

    //////////////////////////// Network
    public static boolean isNetConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // Returns true only if there is an active network that is both connected and available;
        // with no active network, the null result gives false.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    ///////////////////////////// Database

    public static SQLiteDatabase getDB() {
        // getWritableDatabase opens the database, or creates it, on its first call.
        return dbHelper.getWritableDatabase();
    }
    //////////////////////////// Toast
    public static void showToast(Context context, int msgId) {
        // Looks up the resource text in the given context, then uses the String overload.
        String msg  = context.getResources().getString(msgId);
        showToast(context, msg);
    }
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
