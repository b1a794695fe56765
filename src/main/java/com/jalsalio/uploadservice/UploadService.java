/*
 * Runs uploads as an IntentService, which handles queued intents one at a time on its worker
 * thread. startUpload validates an UploadRequest and packs its fields into an intent.
 * onHandleIntent posts an ongoing notification and calls upload, which first computes the exact
 * body length, then streams every file part and reports progress through both the notification and
 * broadcasts. The notification fields are reset for each intent and shared by upload, showResult
 * and broadcastProgress. Each upload ends with a completed broadcast carrying the response code
 * and body, or an error broadcast carrying the exception.
 */
package com.jalsalio.uploadservice;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends queued UploadRequests one at a time as multipart/form-data POSTs, shows their progress in
 * a notification and broadcasts it on getActionBroadcast() for AbstractUploadServiceReceiver.
 */
public class UploadService extends IntentService {

    /**
     * A public mutable prefix for both action strings. Because the actions are rebuilt on each
     * call, the sender and the receiver must see the same value.
     */
    public static String NAMESPACE = "com.jalsalio";

    /**
     * A single id, so every upload reuses the same notification.
     */
    private static final int NOTIFICATION_ID = 1234;
    /**
     * Multipart lines end in CRLF.
     */
    private static final String NEW_LINE = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final int BUFFER_SIZE = 4096;

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_FILE_PATHS = "filePaths";
    private static final String EXTRA_PARAM_NAMES = "paramNames";
    private static final String EXTRA_FILE_NAMES = "fileNames";
    private static final String EXTRA_CONTENT_TYPES = "contentTypes";
    private static final String EXTRA_HEADER_NAMES = "headerNames";
    private static final String EXTRA_HEADER_VALUES = "headerValues";
    private static final String EXTRA_ICON = "notificationIcon";
    private static final String EXTRA_TITLE = "notificationTitle";
    private static final String EXTRA_MESSAGE = "notificationMessage";
    private static final String EXTRA_COMPLETED = "notificationCompleted";
    private static final String EXTRA_ERROR = "notificationError";
    private static final String EXTRA_AUTO_CLEAR = "autoClearOnSuccess";

    /**
     * These are the values of the "status" extra in every broadcast.
     */
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_COMPLETED = 2;
    static final int STATUS_ERROR = 3;

    /**
     * Assigned again for each intent in onHandleIntent, before upload, showResult or
     * broadcastProgress use them.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notification;

    public UploadService() {
        super("UploadService");
    }

    public static String getActionUpload() {
        return NAMESPACE + ".uploadservice.action.upload";
    }

    public static String getActionBroadcast() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }

    /**
     * Validates the request and queues it with the service.
     */
    public static void startUpload(UploadRequest request) throws IllegalArgumentException, MalformedURLException {
        // validate throws before any intent is built, so a request it refuses never reaches the
        // service.
        request.validate();
        Intent intent = new Intent(request.context, UploadService.class);
        intent.setAction(getActionUpload());
        intent.putExtra(EXTRA_ID, request.uploadId);
        intent.putExtra(EXTRA_URL, request.url);
        // The parallel lists travel as string array extras in the same order, so their indexes
        // still line up in upload.
        intent.putStringArrayListExtra(EXTRA_FILE_PATHS, request.filePaths);
        intent.putStringArrayListExtra(EXTRA_PARAM_NAMES, request.paramNames);
        intent.putStringArrayListExtra(EXTRA_FILE_NAMES, request.fileNames);
        intent.putStringArrayListExtra(EXTRA_CONTENT_TYPES, request.contentTypes);
        intent.putStringArrayListExtra(EXTRA_HEADER_NAMES, request.headerNames);
        intent.putStringArrayListExtra(EXTRA_HEADER_VALUES, request.headerValues);
        intent.putExtra(EXTRA_ICON, request.notificationIcon);
        intent.putExtra(EXTRA_TITLE, request.notificationTitle);
        intent.putExtra(EXTRA_MESSAGE, request.notificationMessage);
        intent.putExtra(EXTRA_COMPLETED, request.notificationCompleted);
        intent.putExtra(EXTRA_ERROR, request.notificationError);
        intent.putExtra(EXTRA_AUTO_CLEAR, request.autoClearOnSuccess);
        // Returns at once; the upload runs later on the service's worker thread.
        request.context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or one with another action is ignored.
        if (intent == null || !getActionUpload().equals(intent.getAction())) {
            return;
        }
        String uploadId = intent.getStringExtra(EXTRA_ID);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The bar stays indeterminate until the first byte count is known. Ongoing keeps the
        // notification from being swiped away during the upload.
        notification = new NotificationCompat.Builder(this)
                .setSmallIcon(intent.getIntExtra(EXTRA_ICON, android.R.drawable.stat_sys_upload))
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setProgress(100, 0, true)
                .setOngoing(true);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
        try {
            upload(uploadId, intent);
        } catch (IOException e) {
            showResult(intent.getStringExtra(EXTRA_ERROR));
            Intent broadcast = statusIntent(uploadId, STATUS_ERROR);
            broadcast.putExtra("errorException", e);
            sendBroadcast(broadcast);
        }
    }

    private void upload(String uploadId, Intent intent) throws IOException {
        ArrayList<String> paths = intent.getStringArrayListExtra(EXTRA_FILE_PATHS);
        ArrayList<String> params = intent.getStringArrayListExtra(EXTRA_PARAM_NAMES);
        ArrayList<String> names = intent.getStringArrayListExtra(EXTRA_FILE_NAMES);
        ArrayList<String> types = intent.getStringArrayListExtra(EXTRA_CONTENT_TYPES);
        ArrayList<String> headerNames = intent.getStringArrayListExtra(EXTRA_HEADER_NAMES);
        ArrayList<String> headerValues = intent.getStringArrayListExtra(EXTRA_HEADER_VALUES);
        // The current time in milliseconds makes the boundary differ between uploads.
        String boundary = "-------UploadService" + System.currentTimeMillis();

        // Part headers are built before connecting, so their byte lengths can be counted into
        // total.
        byte[][] partHeads = new byte[paths.size()][];
        long total = 0;
        for (int i = 0; i < paths.size(); i++) {
            // Encoded as UTF-8 so the lengths are counted in bytes, not characters.
            partHeads[i] = (TWO_HYPHENS + boundary + NEW_LINE
                    + "Content-Disposition: form-data; name=\"" + params.get(i) + "\"; filename=\"" + names.get(i) + "\"" + NEW_LINE
                    + "Content-Type: " + types.get(i) + NEW_LINE + NEW_LINE).getBytes("UTF-8");
            // Each part counts its header bytes, the file size and the CRLF after the content; for
            // example, a 100-byte header and a 1000-byte file add 1102.
            total += partHeads[i].length + new File(paths.get(i)).length() + NEW_LINE.length();
        }
        // The closing delimiter is "--", the boundary, "--" and CRLF.
        byte[] tail = (TWO_HYPHENS + boundary + TWO_HYPHENS + NEW_LINE).getBytes("UTF-8");
        total += tail.length;

        HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_URL)).openConnection();
        try {
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Custom headers are applied after Content-Type, so a header with that name would
            // replace the multipart value.
            for (int i = 0; i < headerNames.size(); i++) {
                conn.setRequestProperty(headerNames.get(i), headerValues.get(i));
            }
            // Lets the body stream without buffering. The bytes written below must add up to
            // exactly total, which holds only while the files keep the sizes measured above.
            conn.setFixedLengthStreamingMode(total);

            OutputStream out = conn.getOutputStream();
            long sent = 0;
            // Starting at -1 makes the first computed value, even 0, get broadcast.
            int lastProgress = -1;
            byte[] buffer = new byte[BUFFER_SIZE];
            for (int i = 0; i < paths.size(); i++) {
                out.write(partHeads[i]);
                sent += partHeads[i].length;
                InputStream in = new FileInputStream(paths.get(i));
                try {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        sent += read;
                        // Counts header and file bytes only. Example: total 1142 (1102 + 40 tail
                        // bytes); after the 100 header bytes and 600 file bytes, sent is 700 and
                        // progress is 700*100/1142 = 61.
                        int progress = (int) (sent * 100 / total);
                        // Broadcasts only when the whole percent changes, so there are at most
                        // about 101 updates instead of one per 4 KB buffer.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            broadcastProgress(uploadId, progress);
                        }
                    }
                } finally {
                    // Closed even when a write to the connection fails.
                    in.close();
                }
                out.write(NEW_LINE.getBytes("UTF-8"));
            }
            out.write(tail);
            out.close();
            // Sent explicitly, because the CRLF and tail bytes are not counted in the loop, so the
            // loop itself can stop below 100.
            broadcastProgress(uploadId, 100);

            // Blocks until the server answers. Every status code counts as completed here; only an
            // IOException leads to the error path.
            int code = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream, which can be null; the null
            // case gives an empty body.
            InputStream reply = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = reply == null ? "" : readAll(reply);

            // Auto-clear removes the notification entirely; otherwise it shows the completed text.
            if (intent.getBooleanExtra(EXTRA_AUTO_CLEAR, false)) {
                notificationManager.cancel(NOTIFICATION_ID);
            } else {
                showResult(intent.getStringExtra(EXTRA_COMPLETED));
            }
            Intent broadcast = statusIntent(uploadId, STATUS_COMPLETED);
            // The receiver gets the status code and the reply body as text.
            broadcast.putExtra("serverResponseCode", code);
            broadcast.putExtra("serverResponseMessage", body);
            sendBroadcast(broadcast);
        } finally {
            // The connection is released on success and on an exception.
            conn.disconnect();
        }
    }

    /** Replaces the progress bar with the completed or error text. */
    private void showResult(String text) {
        // Clearing ongoing lets the user dismiss the notification once it shows the final text.
        notification.setContentText(text).setProgress(0, 0, false).setOngoing(false);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    private void broadcastProgress(String uploadId, int progress) {
        // Every progress change also redraws the shared notification with a determinate bar.
        notification.setProgress(100, progress, false);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
        Intent broadcast = statusIntent(uploadId, STATUS_IN_PROGRESS);
        broadcast.putExtra("progress", progress);
        sendBroadcast(broadcast);
    }

    private Intent statusIntent(String uploadId, int status) {
        // The broadcast uses the same "id" key as the request, so receivers can match a status to
        // its upload.
        Intent intent = new Intent(getActionBroadcast());
        intent.putExtra(EXTRA_ID, uploadId);
        intent.putExtra("status", status);
        return intent;
    }

    /**
     * Reads to the end, decodes the bytes as UTF-8 and closes the stream in every case.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
