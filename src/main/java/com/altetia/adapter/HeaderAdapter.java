/*
 * Shows a list of header strings, each in the title view of the historyheader layout. The
 * constructor without a list starts from an empty list of its own.
 */
package com.altetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altetia.R;

import java.util.ArrayList;

public class HeaderAdapter extends ArrayAdapter<String> {
    private Context mContext = null;
    private ArrayList<String> mItemList;

    public HeaderAdapter(Context context, int textViewResourceId,
	    ArrayList<String> items) {
	super(context, textViewResourceId, items);
	mItemList = items;
	this.mContext = context;
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HeaderAdapter(Context context) {
	this(context, R.layout.historyheader, new ArrayList<String>());
    }

    public HeaderAdapter(Context context, ArrayList<String> items) {
	this(context, R.layout.historyheader, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = convertView;
	// A recycled view is kept only when its id equals the historyheader layout's resource id; any
	// other view is dropped and a fresh one inflated.
	if (v != null && v.getId() != R.layout.historyheader) {
	    v = null;
	}

	if (v == null) {
	    v = getInflater().inflate(R.layout.historyheader, null);
	}

	String selected = mItemList.get(position);

	// A null string leaves the view's current text in place.
	if (selected != null) {
	    TextView tv = (TextView) v.findViewById(R.id.demoheader_title);
	    if (tv != null) {
		tv.setText(selected);
	    }
	}

	return v;
    }
}
