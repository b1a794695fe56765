/*
 * Backs a list view with an array of Title objects, showing each one's title text in the
 * platform's single-line item layout; the array reference is kept as passed in.
 */
package com.jalsalio.impactmob.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalsalio.impactmob.models.Title;

/**
 * Lists the given titles, one line each.
 */
public class AdapterTitle extends BaseAdapter {
	private Title[] titles;

	public AdapterTitle(Title[] titles) {
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Title getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only meaningful for the current array order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused. The cast holds because this method only ever creates TextView
		// rows from the simple_list_item_1 layout.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(parent.getContext()).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		view.setText(getItem(position).getTitle());
		return view;
	}
}
