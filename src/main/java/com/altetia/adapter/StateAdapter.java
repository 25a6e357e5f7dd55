/*
 * Adapts a list of State items for a list or dropdown, showing each state's name in a single text
 * row. Count and item lookups read the list kept by the adapter. Two helpers find a state by its
 * prefix: one returns the item and the other returns its row index. Ids are row positions, so
 * getItemIdByPrefix matches getItemId for the same row.
 */
package com.altetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altetia.bean.State;

import java.util.ArrayList;
import java.util.List;

public class StateAdapter extends ArrayAdapter<State> {
	private List<State> mStateList;

	private Context mContext = null;

	public StateAdapter(Context context, int textViewResourceId, ArrayList<State> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mStateList = items;
	}

	public LayoutInflater getInflater() {
		return (mContext == null) ? null : (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mStateList.size();
	}

	@Override
	public State getItem(int position) {
		return mStateList.get(position);
	}

	/**
	 * Scans the list in order and stops at the first match, ignoring case. Returns null when
	 * nothing matches, including for a null prefix, since equalsIgnoreCase(null) is false.
	 */
	public State getItemByPrefix(String prefix) {
		State rowData = null;

		int nbrState = mStateList.size();
		for (int i = 0; i < nbrState; i++) {
			State item = mStateList.get(i);

			if (item.getPrefix().equalsIgnoreCase(prefix)) {
				rowData = item;
				break;
			}

		}
		return rowData;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * With prefixes [AB, CD], a search for cd returns 1 and a search for EF returns -1.
	 */
	public long getItemIdByPrefix(String prefix) { // Returns the row in the list for the given prefix, or -1
		long position = -1;

		int nbrState = mStateList.size();
		for (int i = 0; i < nbrState; i++) {
			State item = mStateList.get(i);

			if (item.getPrefix().equalsIgnoreCase(prefix)) {
				position = i;
				break;
			}

		}

		return position;
	}

	public StateAdapter(Context context, ArrayList<State> items) {
		this(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// Inflates select_dialog_item rather than the resource given to the constructor; both
			// platform layouts provide the android.R.id.text1 view read below.
			view = getInflater().inflate(android.R.layout.select_dialog_item, null);
		}

		State rowData = mStateList.get(position);

		if (rowData != null) {
			TextView title = (TextView) view.findViewById(android.R.id.text1);
			title.setText(rowData.getName());
		}

		return view;
	}

}
