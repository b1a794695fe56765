/*
 * Handles a push broadcast by posting one notification, using the pushed text or a fallback, whose
 * tap opens the message center.
 */
package com.jalsalio.impactapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

/**
 * Turns a received push message into a notification that opens the message center.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

  public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  private static final String EXTRA_MESSAGE = "message";
  private static final int NOTIFICATION_ID = 1;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action returns at once, so broadcasts that are not push deliveries never post a
    // notification.
    if (!ACTION_RECEIVE.equals(intent.getAction())) {
      return;
    }
    String message = intent.getStringExtra(EXTRA_MESSAGE);
    // A missing or empty "message" extra is replaced by a fixed resource text, so the notification
    // is never blank.
    if (TextUtils.isEmpty(message)) {
      message = context.getString(R.string.msg_push_received);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(message)
        .setAutoCancel(true)
        .setContentIntent(ActivityMessageCenter.getPendingIntent(context));
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A fixed id of 1 means each new push replaces the previous notification instead of adding
    // another.
    manager.notify(NOTIFICATION_ID, builder.build());
  }
}
