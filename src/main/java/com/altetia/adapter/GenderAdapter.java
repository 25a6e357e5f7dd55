/*
 * Lists gender choices by name and finds them by either of two prefixes per item. getCount,
 * getItem and getView read mGenderList directly, and item ids are plain positions, so the index
 * from getItemIdByPrefix can be passed to getItem.
 */
package com.altetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altetia.bean.Gender;

import java.util.ArrayList;
import java.util.List;

public class GenderAdapter extends ArrayAdapter<Gender> {
    private Context mContext = null;
    private List<Gender> mGenderList;

    public GenderAdapter(Context context, int textViewResourceId,
	    ArrayList<Gender> items) {
	super(context, textViewResourceId, items);
	mContext = context;
	mGenderList = items;
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
	return mGenderList.size();
    }

    @Override
    public Gender getItem(int position) {
	return mGenderList.get(position);
    }

    /**
     * A prefix matches if it equals getPrefix or getPrefix2 ignoring case; the first such item is
     * returned, or null if none matches.
     */
    public Gender getItemByPrefix(String prefix) {
	Gender rowData = null;

	for (int i = 0; i < mGenderList.size(); i++) {
	    Gender item = mGenderList.get(i);
	    if (item.getPrefix().equalsIgnoreCase(prefix)
		    || item.getPrefix2().equalsIgnoreCase(prefix)) {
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
     * Same match rule as getItemByPrefix, returning the position instead, or -1 when nothing
     * matches.
     */
    public long getItemIdByPrefix(String prefix) {
	long position = -1;

	for (int i = 0; i < mGenderList.size(); i++) {
	    Gender item = mGenderList.get(i);
	    if (item.getPrefix().equalsIgnoreCase(prefix)
		    || item.getPrefix2().equalsIgnoreCase(prefix)) {
		position = i;
		break;
	    }
	}

	return position;
    }

    public GenderAdapter(Context context, ArrayList<Gender> items) {
	// The superclass gets simple_list_item_1, while getView inflates select_dialog_item; both
	// platform layouts hold a TextView with id text1, which getView fills.
	this(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;

	if (view == null) {
	    view = getInflater().inflate(android.R.layout.select_dialog_item,
		    null);
	}

	Gender rowData = mGenderList.get(position);

	if (rowData != null) {
	    TextView title = (TextView) view.findViewById(android.R.id.text1);
	    title.setText(rowData.getName());
	}

	return view;
    }
}
