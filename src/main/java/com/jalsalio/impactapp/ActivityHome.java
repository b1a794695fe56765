/*
 * Home screen of the app: six buttons each start another screen, and creation also checks whether
 * this device still needs push registration. The stored credentials and the registered flag in
 * ImpactPrefManager are the state shared between onCreate and TaskRegisterGCM. onCreate starts the
 * task only for a logged-in user whose flag is unset. The task does its network work off the main
 * thread and writes the flag back on the main thread, so until a registration succeeds the check
 * repeats on every create.
 */
package com.jalsalio.impactapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalsalio.impactmob.models.AppInformation;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqGCMRegister;
import com.jalsalio.impactmob.net.model.ResGCMRegister;
import com.jalsalio.utils.ImpactPrefManager;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Hub that opens the four upload screens, the message center and feedback. A logged-in user's
 * device is registered for push messages once.
 */
public class ActivityHome extends FragmentActivity {

  /**
   * Builds a plain explicit intent with no extras, because the screen reads nothing from its
   * intent.
   */
  public static void startActivity(Context context) {
    Intent intent = new Intent(context, ActivityHome.class);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_home);

    findViewById(R.id.btnVideo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityUpload.startVideoUploadActivity(ActivityHome.this);
      }
    });
    findViewById(R.id.btnPhoto).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityUpload.startPictureUploadActivity(ActivityHome.this);
      }
    });
    findViewById(R.id.btnAudio).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityUpload.startAudioUploadActivity(ActivityHome.this);
      }
    });
    findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityUpload.startGalleryUploadActivity(ActivityHome.this);
      }
    });
    findViewById(R.id.btnMessageCenter).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityMessageCenter.startActivity(ActivityHome.this);
      }
    });
    findViewById(R.id.btnFeedback).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityFeedBack.startActivity(ActivityHome.this);
      }
    });

    // All three conditions must hold: credentials exist, their status is LOGGED_IN, and the flag
    // is still unset. A null user skips registration instead of reaching getStatus.
    ImpactPrefManager prefManager = AppImpact.getPrefManager();
    UserCredentials user = prefManager.getUserCredentials();
    if (user != null && user.getStatus() == UserCredentials.LogInStatus.LOGGED_IN
        && !prefManager.isGCMRegistered()) {
      // Started from onCreate, so each recreation of the screen before a success can start another
      // task.
      new TaskRegisterGCM(user.getUserId()).execute();
    }
  }

  /**
   * Gets the push registration id and hands it to the server; only an accepted registration sets
   * the flag, so a failed one is tried again the next time home opens.
   */
  private class TaskRegisterGCM extends AsyncTask<Void, Void, Boolean> {

    /**
     * Copied in at construction, so the request uses the user id as it was when the screen was
     * created.
     */
    private long userId;

    public TaskRegisterGCM(long userId) {
      this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      try {
        // Runs on the worker thread because register blocks on the network; the sender id comes
        // from string resources.
        String regId = GoogleCloudMessaging.getInstance(ActivityHome.this).register(getString(R.string.gcm_sender_id));
        // The device and app details are gathered here, on the worker thread, with this activity
        // as the context.
        ResGCMRegister result = ImpactClient.registerGCM(new ReqGCMRegister(userId, regId, new AppInformation(ActivityHome.this)));
        // The server's accepted flag becomes the task's result, so only an explicit acceptance
        // leads to the flag being stored.
        return result.isRegistered();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
      // Both network and URI failures end here as false, which leaves the stored flag untouched.
      return false;
    }

    @Override
    protected void onPostExecute(Boolean registered) {
      super.onPostExecute(registered);
      // Runs on the main thread after doInBackground; a false result stores nothing.
      if (registered) {
        AppImpact.getPrefManager().setGCMRegistered(true);
      }
    }
  }
}
