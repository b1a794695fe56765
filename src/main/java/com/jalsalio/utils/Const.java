/*
 * Returns the app folder on external storage and creates it, with any missing parents, whenever it
 * does not exist yet.
 */
package com.jalsalio.utils;

import android.os.Environment;

import java.io.File;

public class Const {
    private static final String APP_FOLDER_NAME = "impactupload";

    private static File impactFolder;

    public static File getImpactFolder() {


        File sd = Environment.getExternalStorageDirectory();
        File impactFolder = new File(sd, APP_FOLDER_NAME);
        if (!impactFolder.exists()) {
            // The result of mkdirs is not checked, so callers get the path even if creating it
            // failed.
            impactFolder.mkdirs();
        }
        return impactFolder;
    }


}
