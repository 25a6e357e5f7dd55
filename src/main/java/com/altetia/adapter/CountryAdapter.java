/*
 * Supplies country rows, each showing a flag image, the country name and its phone code. Count,
 * items and views all read mCountryList directly, and item ids are plain positions, so the index
 * from getItemIdByPrefix agrees with getItemId and getItem.
 */
package com.altetia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.bean.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<Country> {
    private Context mContext = null;
    private List<Country> mCountryList;

    public CountryAdapter(Context context, int textViewResourceId,
	    ArrayList<Country> items) {
	super(context, textViewResourceId, items);
	mContext = context;
	mCountryList = items;
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private Resources getResources() {
	return mContext == null ? null : mContext.getResources();
    }

    @Override
    public int getCount() {
	return mCountryList.size();
    }

    @Override
    public Country getItem(int position) {
	return mCountryList.get(position);
    }

    /**
     * Linear, case-insensitive search by prefix; returns the first match, or null when none
     * matches.
     */
    public Country getItemByPrefix(String prefix) {
	Country rowData = null;

	for (int i = 0; i < mCountryList.size(); i++) {
	    Country item = mCountryList.get(i);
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
     * Index of the first country whose prefix equals the argument ignoring case, or -1: with
     * prefixes [FR, DE] and argument "de" it returns 1.
     */
    public long getItemIdByPrefix(String prefix) {
	long position = -1;

	for (int i = 0; i < mCountryList.size(); i++) {
	    Country item = mCountryList.get(i);
	    if (item.getPrefix().equalsIgnoreCase(prefix)) {
		position = i;
		break;
	    }
	}

	return position;
    }

    public CountryAdapter(Context context, ArrayList<Country> items) {
	this(context, R.layout.spinnerline, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View v = convertView;

	if (v == null) {
	    v = getInflater().inflate(R.layout.spinnerline, null);
	}

	Country selectedCountry = mCountryList.get(position);

	if (selectedCountry != null) {
	    TextView ph = (TextView) v.findViewById(R.id.stPhone);
	    TextView ct = (TextView) v.findViewById(R.id.stCountry);
	    ImageView fl = (ImageView) v.findViewById(R.id.flag);
	    // flag drawables are named after the lower-case country prefix
	    String st = selectedCountry.getPrefix().toLowerCase();
	    int resID = getResources().getIdentifier(st, "drawable",
		    "com.altetia");

	    // Each child view is null-checked, so a layout lacking one of these ids still binds the
	    // others.
	    if (fl != null) {
		fl.setImageResource(resID);
	    }

	    if (ct != null) {
		ct.setText(selectedCountry.getCountry());
	    }

	    if (ph != null) {
		ph.setText(selectedCountry.getPhoneCd());
	    }
	}

	return v;
    }
}
