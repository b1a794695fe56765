/*
 * Shows simple alert dialogs that have one OK button. showMsg builds an AppErrorMsgDialog, whose
 * constructor creates and shows an AlertDialog right away. The manager keeps the last dialog and
 * only makes a new one when there is none or the last one reports it was dismissed. A message that
 * arrives while a dialog is still open is dropped, not queued.
 */
package com.jalsalio.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {
    
    private Context mContext;
    private AppErrorMsgDialog mErrorMsgDialog;
    
    public DialogManager(Context context) {
        mContext = context;
    }
    
    public void showError(String caption, String msg) {
        // All three show methods pass display=true and cancelable=false, so the dialog closes only
        // through OK and the three behave the same.
        showMsg(caption, msg, true, false);
    }
    
    public void showWarning(String caption, String msg) {
        showMsg(caption, msg, true, false);
    }
    
    public void showInfo(String caption, String msg) {
        showMsg(caption, msg, true, false);
    }
    
    public void showMsg(String title, String msg, boolean display, boolean cancelable) {
        try {
            // A null or empty title or message shows nothing.
            if(title!=null && !title.isEmpty()
                    && msg!=null && !msg.isEmpty()
                    ) {
                if(display) {
                    // isDismissed turns true only in the OK handler, so an open dialog blocks new
                    // messages.
                    if(mErrorMsgDialog==null || mErrorMsgDialog.isDismissed()) {
                        mErrorMsgDialog = new AppErrorMsgDialog(mContext, title, msg, cancelable) {
                            public void onButtonClicked() {
                                super.onButtonClicked();
                            }
                        };
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is an inner class, so each dialog holds a reference to its DialogManager.
     */
    public class AppErrorMsgDialog {
        private boolean mDismissed = false;

        @SuppressLint("NewApi")
        public AppErrorMsgDialog(Context context, String title, String paragraph, boolean cancelable) {
            // Building the object also shows the dialog. With a null context or empty text nothing
            // is shown, and isDismissed stays false.
            if(context!=null && title!=null) {
                try {
                    if(!title.isEmpty() && paragraph!=null && !paragraph.isEmpty()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle(title);
                        alertDialogBuilder
                                .setMessage(paragraph)
                                .setCancelable(cancelable)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(dialog!=null) {
                                            dialog.dismiss();
                                            // The flag is set before the hook runs, so the manager
                                            // can replace this dialog on the next message.
                                            mDismissed = true;
                                            onButtonClicked();
                                        }
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (Exception e) {
                    // Errors from building or showing the dialog are printed and swallowed, so
                    // callers never see them.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Subclasses can override this hook; it runs after the dialog is dismissed.
         */
        public void onButtonClicked() {}

        public boolean isDismissed() {
            return mDismissed;
        }
    }
}
