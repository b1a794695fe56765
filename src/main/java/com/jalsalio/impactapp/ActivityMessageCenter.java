/*
 * Shows the user's message center as a web page inside a WebView, loaded only for a logged-in
 * user. One label serves as the loading indicator and also explains why the page is missing. With
 * no stored credentials the user is told to register. With any status other than logged in the
 * user is told the passcode step is still needed.
 */
package com.jalsalio.impactapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalsalio.impactmob.models.UserCredentials;
import com.jalsalio.impactmob.net.ImpactClient;

public class ActivityMessageCenter extends FragmentActivity {

  public static void startActivity(Context context) {
    Intent intent = new Intent(context, ActivityMessageCenter.class);
    context.startActivity(intent);
  }
  
  public static PendingIntent getPendingIntent(Context context) {
    // Request code 0 and no flags, so repeated calls for the same context describe the same
    // pending intent.
    return PendingIntent.getActivity(context, 0, new Intent(context, ActivityMessageCenter.class), 0);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ac_message_center);
    
    final TextView lblMsg = (TextView) findViewById(R.id.lblRegisterMsg);
    final WebView webview = (WebView) findViewById(R.id.webView);
    webview.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        lblMsg.setText(R.string.msg_loading_page);
        lblMsg.setVisibility(View.VISIBLE);
      }
      
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        lblMsg.setVisibility(View.GONE);
      }
    });
    webview.getSettings().setJavaScriptEnabled(true);
    webview.setWebChromeClient(new WebChromeClient());
    
    UserCredentials user = AppImpact.getPrefManager().getUserCredentials();
    if (user != null) {
      if (user.getStatus() == UserCredentials.LogInStatus.LOGGED_IN) {
        // The page address is the server URL plus a fixed path that ends in the user id.
        webview.loadUrl(ImpactClient.getServerUrl() + "/new/message_center/index/" + user.getUserId());
        lblMsg.setVisibility(View.GONE);
      } else {
        lblMsg.setText(getResources().getString(R.string.msg_passcode_use_feature));
        lblMsg.setVisibility(View.VISIBLE);
      }
    } else {
      lblMsg.setText(getResources().getString(R.string.msg_register_use_feature));
      lblMsg.setVisibility(View.VISIBLE);
    }
    
    View btnHome = findViewById(R.id.btnHome);
    btnHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
  }

}
