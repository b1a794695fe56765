/*
 * Entry screen that sends a returning user straight on according to their stored login status, or
 * else offers buttons to try the app or register. Callers can force the buttons to show by passing
 * showLoginPage. That choice is kept across recreation through the saved instance state.
 */
package com.jalsalio.impactapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jalsalio.impactmob.models.UserCredentials;

public class ActivityLogin extends FragmentActivity {

  private static final String EXTRA_SKIP_CHECKING = "com.radieux.impactapp.ActivityLogin.EXTRA_SKIP_CHECKING";
  
  private boolean skipChecking;
  
  public static void startActivity(Context context) {
    startActivity(context, false);
  }
  
  /**
   * Clears the back stack so this screen starts a fresh task. FLAG_ACTIVITY_CLEAR_TASK exists only
   * from Honeycomb on, so older devices rely on CLEAR_TOP alone.
   */
  public static void startActivity(Context context, boolean showLoginPage) {
    Intent intent = new Intent(context, ActivityLogin.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
    intent.putExtra(EXTRA_SKIP_CHECKING, showLoginPage);
    context.startActivity(intent);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Crashlytics.start(this);
    setContentView(R.layout.ac_login);
    
    // A restored instance takes the flag from its saved state rather than from the intent, so
    // recreation keeps the same choice.
    if (savedInstanceState != null) {
      skipChecking = savedInstanceState.getBoolean(EXTRA_SKIP_CHECKING, false);
    } else {
      Intent intent = getIntent();
      skipChecking = intent.getBooleanExtra(EXTRA_SKIP_CHECKING, false);
    }
    
    if (!skipChecking) {
      UserCredentials user = AppImpact.getPrefManager().getUserCredentials();
      if (user != null) {
        // A registered user still needs the passcode step and a logged-in user goes home. Calling
        // finish and then returning keeps this screen out of the back stack and skips wiring its
        // buttons. Any other status falls through and shows the buttons.
        switch (user.getStatus()) {
          case REGISTERED:
            ActivityPasscode.startActivity(this);
            finish();
            return;
          case LOGGED_IN:
            ActivityHome.startActivity(this);
            finish();
            return;
          default:
        }
      }
    }
    
    View btnTry = findViewById(R.id.btnTryNow);
    btnTry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityHome.startActivity(ActivityLogin.this);
      }
    });

    View btnRegister = findViewById(R.id.btnRegister);
    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityRegister.startActivity(ActivityLogin.this);
      }
    });
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(EXTRA_SKIP_CHECKING, skipChecking);
  }

}
