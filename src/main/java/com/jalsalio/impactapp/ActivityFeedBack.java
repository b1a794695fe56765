/*
 * Sends a feedback message, tagged with the stored user credentials, to the server on a background
 * task while a progress dialog is shown. The result either opens a success alert whose OK button
 * closes the screen, or shows the server's error text. Dismissing the progress dialog while the
 * request is still running cancels it. Because onStop dismisses the dialog, leaving the screen
 * stops an unfinished send.
 */
package com.jalsalio.impactapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalsalio.impactapp.fragment.FragmentAlertDialog;
import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;
import com.jalsalio.impactmob.net.model.ReqFeedback;
import com.jalsalio.impactmob.net.model.ResFeedback;
import com.jalsalio.utils.DialogManager;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ActivityFeedBack extends FragmentActivity implements FragmentAlertDialog.AlertDialogListener {
  
  private ProgressDialog progress;
  private DialogManager dialogManager;
  private TaskFeedBack taskFeedback;
  
  public static void startActivity(Context context) {
    Intent intent = new Intent(context, ActivityFeedBack.class);
    context.startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_feedback);
    
    final EditText fieldMessage = (EditText) findViewById(R.id.fieldFeedback);
    final UserCredentials user = AppImpact.getPrefManager().getUserCredentials();
    
    View btnSendFeedback = findViewById(R.id.btnSend);
    btnSendFeedback.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (TextUtils.isEmpty(fieldMessage.getText())) {
          AppImpact.showToast(ActivityFeedBack.this, R.string.msg_feedback_empty);
        } else {
          // A tap while a send is pending or running is ignored. A new task is created only when
          // none exists or the last one has finished, because an AsyncTask instance can execute
          // only once.
          if (taskFeedback == null || taskFeedback.getStatus() == AsyncTask.Status.FINISHED) {
            ReqFeedback requestFeedback = new ReqFeedback(user, fieldMessage.getText().toString());
            taskFeedback = new TaskFeedBack(requestFeedback);
            taskFeedback.execute();
          }
        }
      }
    });
    
    progress = new ProgressDialog(this);
    progress.setMessage(getResources().getString(R.string.msg_sending_feedback));
    progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Only a running task is cancelled, so a dismiss after the task has finished shows no
        // cancelled toast. Clearing the field lets the next tap start a fresh send.
        if (taskFeedback != null && taskFeedback.getStatus() == AsyncTask.Status.RUNNING) {
          taskFeedback.cancel(true);
          taskFeedback = null;
          AppImpact.showToast(ActivityFeedBack.this, R.string.msg_sending_feedback_cancelled);
        }
      }
    });
    // Because the dialog is not cancelable, the back key cannot close it; only onStop or
    // onPostExecute dismiss it.
    progress.setCancelable(false);
    
    dialogManager = new DialogManager(this);
    
    View btnHome = findViewById(R.id.btnHome);
    btnHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // This dismiss fires the listener above, which cancels any send still running once the screen
    // is no longer visible.
    progress.dismiss();
  }
  
  @Override
  public void onPostiveButtonClicked(int dialogId) {
    finish();
  }
  
  @Override
  public void onNegativeButtonClicked(int dialogId) {
    
  }
  
  private class TaskFeedBack extends AsyncTask<Void, Void, ResFeedback> {
    
    private ReqFeedback request;
    
    public TaskFeedBack(ReqFeedback request) {
      this.request = request;
    }
    
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      progress.show();
    }
    
    @Override
    protected ResFeedback doInBackground(Void... params) {
      // Any protocol, IO or JSON failure is logged and leaves the result null, which onPostExecute
      // reports as a busy server.
      ResFeedback result = null;
      try {
        result = ImpactClient.sendFeedBack(request);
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
    protected void onPostExecute(ResFeedback result) {
      super.onPostExecute(result);
      
      progress.dismiss();
      if (result == null) {
        AppImpact.showToast(ActivityFeedBack.this, R.string.msg_server_busy);
      } else {
        // Status 1 is the only success value; any other status shows the server's message as an
        // error under the app name title.
        if (result.getStatus() == 1) {
          FragmentAlertDialog successDialog = getSuccessDialog(result.getMessage());
          successDialog.show(getSupportFragmentManager(), "success");
        } else {
          String title = getResources().getString(R.string.app_name);
          dialogManager.showError(title, result.getMessage());
        }
      }
    }
  }
  
  private FragmentAlertDialog getSuccessDialog(String message) {
    Resources res = getResources();
    String title = res.getString(R.string.app_name);
    String positiveButton = res.getString(android.R.string.ok);

    // Id 1 is the value handed back to onPostiveButtonClicked when OK is pressed.
    FragmentAlertDialog fragment = FragmentAlertDialog.getInstance(1, title, message, positiveButton);
    return fragment;
  }
}
