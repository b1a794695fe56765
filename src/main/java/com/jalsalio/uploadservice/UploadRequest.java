/*
 * Gathers everything one upload needs before it goes to UploadService.startUpload, which copies
 * these package-private fields into intent extras. Files are kept as four parallel lists that only
 * addFileToUpload fills, so index i in each list refers to the same file. Headers are kept as two
 * parallel lists in the same way. startUpload calls validate before queuing anything.
 */
package com.jalsalio.uploadservice;

import android.content.Context;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * One multipart upload for UploadService: the files, each under its form parameter name, the
 * request headers and the notification texts.
 */
public class UploadRequest {

    /**
     * Used by startUpload to start the service.
     */
    final Context context;
    final String uploadId;
    final String url;
    /**
     * The four file lists must stay the same length, because the service reads them by a shared
     * index.
     */
    final ArrayList<String> filePaths = new ArrayList<String>();
    final ArrayList<String> paramNames = new ArrayList<String>();
    final ArrayList<String> fileNames = new ArrayList<String>();
    final ArrayList<String> contentTypes = new ArrayList<String>();
    final ArrayList<String> headerNames = new ArrayList<String>();
    final ArrayList<String> headerValues = new ArrayList<String>();
    /**
     * These keep their defaults (0, null, false) unless setNotificationConfig is called.
     */
    int notificationIcon;
    String notificationTitle;
    String notificationMessage;
    String notificationCompleted;
    String notificationError;
    boolean autoClearOnSuccess;

    public UploadRequest(Context context, String uploadId, String url) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
    }

    /**
     * A null content type is sent as application/octet-stream.
     */
    public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        filePaths.add(path);
        paramNames.add(parameterName);
        fileNames.add(fileName);
        contentTypes.add(contentType == null ? "application/octet-stream" : contentType);
    }

    /**
     * The service applies headers with setRequestProperty, so a second header with the same name
     * replaces the first.
     */
    public void addHeader(String name, String value) {
        headerNames.add(name);
        headerValues.add(value);
    }

    public void setNotificationConfig(int iconResourceId, String title, String message,
            String completed, String error, boolean autoClearOnSuccess) {
        this.notificationIcon = iconResourceId;
        this.notificationTitle = title;
        this.notificationMessage = message;
        this.notificationCompleted = completed;
        this.notificationError = error;
        this.autoClearOnSuccess = autoClearOnSuccess;
    }

    /**
     * Refuses a URL that is not http or https, a request without files and a file that does not
     * exist.
     */
    public void validate() throws IllegalArgumentException, MalformedURLException {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new MalformedURLException("Not an http or https URL: " + url);
        }
        // The result is discarded; the call only serves to throw MalformedURLException when the
        // rest of the url does not parse.
        new URL(url);
        if (filePaths.isEmpty()) {
            throw new IllegalArgumentException("No file to upload");
        }
        for (String path : filePaths) {
            // isFile is false for directories as well as missing paths. The check reflects the
            // files at the time of the call.
            if (!new File(path).isFile()) {
                throw new IllegalArgumentException("No such file: " + path);
            }
        }
    }
}
