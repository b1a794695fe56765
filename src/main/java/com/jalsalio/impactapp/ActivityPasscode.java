/*
 * Asks a registered user for the passcode and checks it with the server through TaskInit, sending
 * the stored credentials, the device ID and the typed code. A server status of 1 to 4 counts as a
 * valid passcode. In that case the stored credentials are marked logged in and saved, the home
 * screen opens, and this screen closes. Back and Cancel both return to the login screen with its
 * status check skipped.
 */
package com.jalsalio.impactapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqInit;
import com.jalsalio.impactmob.net.model.ResInit;
import com.jalsalio.impactmob.net.model.ResRegistration;
import com.jalsalio.utils.ImpactPrefManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ActivityPasscode extends FragmentActivity {

  private TaskInit task;
  
  /**
   * Uses the same back-stack clearing as the login screen, so the passcode screen becomes the root
   * of a new task.
   */
  public static void startActivity(Context context) {
    Intent intent = new Intent(context, ActivityPasscode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    context.startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Crashlytics.start(this);
    setContentView(R.layout.ac_passcode);
    
    final EditText fieldPassCode = ((FloatLabel) findViewById(R.id.fieldPasscode)).getEditText();
    
    View btnDone = findViewById(R.id.btnDone);
    btnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String passcode = fieldPassCode.getText().toString();
        if (TextUtils.isEmpty(passcode)) {
          AppImpact.showToast(ActivityPasscode.this, R.string.msg_enter_passcode);
        } else {
          // Only one check runs at a time; taps while a request is pending or running are ignored.
          if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            ImpactPrefManager prefManager = AppImpact.getPrefManager();
            // Credentials and device ID are read from preferences at the moment of the tap.
            ReqInit request = new ReqInit(prefManager.getUserCredentials(), prefManager.getDeviceID(), passcode);
            task = new TaskInit(request);
            task.execute();
          }
        }
      }
    });
    
    View btnCancel = findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }
  
  @Override
  public void onBackPressed() {
    // Passing true matters: a user whose stored status is still REGISTERED would otherwise be sent
    // by the login screen straight back here.
    ActivityLogin.startActivity(this, true);
    finish();
  }
  
  private class TaskInit extends AsyncTask<Void, Void, ResInit> {
    
    private ReqInit request;
    
    public TaskInit(ReqInit request) {
      this.request = request;
    }

    @Override
    protected ResInit doInBackground(Void... params) {
      // Any protocol, IO or JSON failure is logged and yields null, which is shown as a busy
      // server.
      ResInit result = null;
      try {
        result = ImpactClient.init(request);
      } catch (ClientProtocolException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return result;
    }
    
    @Override
    protected void onPostExecute(ResInit result) {
      super.onPostExecute(result);
      if (result == null) {
        AppImpact.showToast(ActivityPasscode.this, R.string.msg_server_busy);
      } else {
        String status = result.status;
        // The status arrives as a string. For example "3" is accepted, while "0", "5" or an empty
        // value shows the wrong-passcode message.
        if (!TextUtils.isEmpty(status) && (status.equals("1") || status.equals("2") || status.equals("3") || status.equals("4"))) {
          ActivityHome.startActivity(ActivityPasscode.this);
          AppImpact.showToast(ActivityPasscode.this, R.string.msg_logged_in);
          ImpactPrefManager prefManager = AppImpact.getPrefManager();
          UserCredentials user = prefManager.getUserCredentials();
          // Saving LOGGED_IN makes the login and message center screens treat the user as signed
          // in from now on.
          user.setStatus(UserCredentials.LogInStatus.LOGGED_IN);
          prefManager.setUserCredentials(user);
          finish();
        } else {
          AppImpact.showToast(ActivityPasscode.this, R.string.msg_wrong_passcode);
        }
      }
    }
  }
  
  private class TaskRegister extends AsyncTask<Void, Void, ResRegistration> {
    
    public TaskRegister() {
    }
    
    @Override
    protected ResRegistration doInBackground(Void... params) {
      ResRegistration result = null;
      try {
        ImpactClient.update(AppImpact.getPrefManager().getUserRegistration());
      } catch (ClientProtocolException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected void onPostExecute(ResRegistration result) {
      super.onPostExecute(result);
      if (result == null) {
        AppImpact.showToast(ActivityPasscode.this, R.string.msg_server_busy);
      } else {
        String status = result.status;
        if (!TextUtils.isEmpty(status) && (status.equals("1") || status.equals("2") || status.equals("3") || status.equals("4"))) {
          ActivityHome.startActivity(ActivityPasscode.this);
          AppImpact.showToast(ActivityPasscode.this, R.string.msg_logged_in);
          ImpactPrefManager prefManager = AppImpact.getPrefManager();
          UserCredentials user = prefManager.getUserCredentials();
          user.setStatus(UserCredentials.LogInStatus.LOGGED_IN);
          prefManager.setUserCredentials(user);
          finish();
        } else {
          AppImpact.showToast(ActivityPasscode.this, R.string.msg_server_busy);
        }
      }
    }
  }

}
