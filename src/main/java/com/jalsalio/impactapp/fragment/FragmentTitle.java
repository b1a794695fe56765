/*
 * Offers a fixed list of name titles in a dialog without a title bar and hands the chosen one to
 * the hosting activity. onAttach keeps the activity as the listener when it implements
 * OnTitleSelectedListener, and onCreateView binds TITLES to the list. A tap reports the item at
 * that position and then closes the dialog.
 */
package com.jalsalio.impactapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalsalio.impactapp.R;
import com.jalsalio.impactmob.adapter.AdapterTitle;
import com.jalsalio.impactmob.models.Title;
import com.jalsalio.impactmob.net.model.ReqRegistration;

public class FragmentTitle extends DialogFragment {
	private OnTitleSelectedListener listener;
	
	public static interface OnTitleSelectedListener {
		public void onTitleSelected(Title title);
	}
	
	public static FragmentTitle getInstance() {
		FragmentTitle f = new FragmentTitle();
		return f;
	}
	
	
	/**
	 * Each title carries the gender it implies, so picking one also tells the caller the gender;
	 * for example, Miss gives FEMALE.
	 */
	private static final Title[] TITLES = new Title[]{
		new Title("Mr.", ReqRegistration.Gender.MALE), new Title("Mrs.", ReqRegistration.Gender.FEMALE), 
		new Title("Miss", ReqRegistration.Gender.FEMALE), new Title("Ms.", ReqRegistration.Gender.FEMALE)
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if ( activity instanceof OnTitleSelectedListener )
			listener = (OnTitleSelectedListener) activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_FrDialog);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fr_list, container, false);
		final ListView listView = (ListView) root.findViewById(R.id.listView);
		final AdapterTitle adapter = new AdapterTitle(TITLES);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adpView, View view, int position,
					long id) {
				// Without a listener the tap still dismisses the dialog, but the selection is
				// lost.
				if ( listener != null )
					listener.onTitleSelected(adapter.getItem(position));
				dismiss();
			}
		});
		return root;
	}
}
