/*
 * Turns upload service broadcasts into typed callbacks. onReceive drops any intent that is not the
 * service's broadcast action, reads the status and id extras, then calls onProgress, onCompleted
 * or onError with the extras that status carries. Subclasses implement the three callbacks. A
 * subclass hears nothing until register is called with an activity, and unregister must get that
 * same activity; Android throws IllegalArgumentException when a receiver that was never registered
 * is unregistered.
 */
package com.jalsalio.uploadservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

    /**
     * This method is called when a new progress status was reported, the
     * progress is between 0 and 100. Do not perform expensive operations in
     * this method.
     *
     * @param uploadId identifier provided in your upload request
     * @param progress goes from 0 to 100
     */
    public abstract void onProgress(String uploadId, int progress);

    /**
     * This method is called when one specific upload was completed. Here you
     * get the parameters returned by your server.
     *
     * @param uploadId                identifier provided in your upload request
     * @param serverResponseCode      http server response code
     * @param serverResponseMessage   http server response body
     */
    public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);

    /**
     * This method is called when the upload of one file had an error.
     *
     * @param uploadId       identifier provided in your upload request
     * @param exception      exception that occurred during the error
     */
    public abstract void onError(String uploadId, Exception exception);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents and other actions are ignored, so a wider filter cannot feed foreign
        // intents into the callbacks.
        if (intent == null || !UploadService.getActionBroadcast().equals(intent.getAction())) {
            return;
        }

        // A missing status reads as 0, and a value equal to none of the three constants reaches no
        // callback.
        int status = intent.getIntExtra("status", 0);

        // The id is null when the broadcast carries no "id" extra.
        String uploadId = intent.getStringExtra("id");

        switch (status) {
            case UploadService.STATUS_IN_PROGRESS:
                int progress = intent.getIntExtra("progress", 0);
                onProgress(uploadId, progress);
                break;

            case UploadService.STATUS_COMPLETED:
                // A missing code reads as 0 and a missing message as null, so onCompleted can
                // receive both.
                int serverResponseCode = intent.getIntExtra("serverResponseCode", 0);
                String serverResponseMessage = intent.getStringExtra("serverResponseMessage");
                onCompleted(uploadId, serverResponseCode, serverResponseMessage);
                break;

            case UploadService.STATUS_ERROR:
                // The cast assumes the serialized extra is an Exception; with no extra, onError
                // receives null.
                Exception exception = (Exception) intent.
                        getSerializableExtra("errorException");
                onError(uploadId, exception);
                break;
        }
    }

    /**
     * Registers this broadcast receiver listener to listen for events from the
     * upload service.
     *
     * @param activity context where the activity listens for events. For more
     *                 information see {@link Activity#registerReceiver(BroadcastReceiver, IntentFilter)}
     */
    public void register(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UploadService.getActionBroadcast());
        // The receiver stays registered with this activity until unregister is called on it.
        activity.registerReceiver(this, intentFilter);
    }

    /**
     * Unregisters this broadcast receiver listener. You may want to do this
     * inside {@link Activity#onPause()} if you registered this listener in a
     * {@link Activity#onResume()}.
     *
     * @param activity context where the activity listens for events. For more
     *                 information see {@link Activity#unregisterReceiver(BroadcastReceiver)}
     */
    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
    }
}
