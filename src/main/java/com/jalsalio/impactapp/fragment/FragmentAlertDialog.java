/*
 * Shows a simple alert with a title, a message, a positive button and an optional negative button,
 * and reports clicks to the hosting activity. getInstance packs all texts and a caller-chosen id
 * into the arguments bundle, and onCreateDialog reads them back to build the dialog. Both click
 * handlers pass that id to the listener found in onAttach, so one activity can tell several
 * dialogs apart.
 */
package com.jalsalio.impactapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class FragmentAlertDialog extends DialogFragment {
	private static final String ARG_ID = "id";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_POSITIVE_BUTTON = "postive_btn";
	private static final String ARG_NEGATIVE_BUTTON = "negative_btn";

	private int dialogId;

	public interface AlertDialogListener {
		void onNegativeButtonClicked(int id);
		void onPostiveButtonClicked(int id);
	}

	private AlertDialogListener listener;

	/**
	 * Passes an empty negative text, which makes onCreateDialog leave out the negative button.
	 */
	public static FragmentAlertDialog getInstance(int id, String title,String message, String positiveBtnText) {
		return getInstance(id, title,message, positiveBtnText, "");
	}

	public static FragmentAlertDialog getInstance(int id, String title,String message, String positiveBtnText,String negativeBtnText) { 	
		FragmentAlertDialog f = new FragmentAlertDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_ID, id);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_POSITIVE_BUTTON, positiveBtnText);
		args.putString(ARG_NEGATIVE_BUTTON, negativeBtnText);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity); 
		// An activity that does not implement the interface leaves listener null, so clicks only
		// dismiss the dialog.
		if ( activity instanceof AlertDialogListener)
			listener = (AlertDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) { 
		final String title = getArguments().getString(ARG_TITLE);
		final String message = getArguments().getString(ARG_MESSAGE);
		// dialogId is only filled here, so getDialogId returns 0 until the dialog has been
		// created.
		dialogId = getArguments().getInt(ARG_ID);
		final String positiveButton = getArguments().getString(ARG_POSITIVE_BUTTON);
		final String negativeButton = getArguments().getString(ARG_NEGATIVE_BUTTON);

		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if ( listener != null )
					listener.onPostiveButtonClicked(dialogId);
				dialog.dismiss();
			}
		});
		// Null or empty text skips the negative button entirely, leaving a one-button dialog.
		if (!TextUtils.isEmpty(negativeButton)) {
			b.setNegativeButton(negativeButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					if (listener != null)
						listener.onNegativeButtonClicked(dialogId);
					dialog.dismiss();
				}
			});
		}
		return b.create();
	}

	public int getDialogId() {
		return dialogId;
	}

}
