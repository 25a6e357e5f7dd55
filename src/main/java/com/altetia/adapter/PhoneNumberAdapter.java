/*
 * Shows PhoneNumberEntry items as rows of the row_item_wtd layout, each with a phone number, price
 * and type. Rows are reused through a PhoneNumberViewHolder kept in the view tag. Filling a row is
 * handed to an AsyncTask. Its background step only passes the holder along, and the UI-thread
 * callback writes the three texts and makes the row's main layout visible.
 */
package com.altetia.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.altetia.R;
import com.altetia.bean.PhoneNumberEntry;
import com.altetia.ui.viewholder.PhoneNumberViewHolder;

import java.util.ArrayList;

public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumberEntry> {

	private ArrayList<PhoneNumberEntry> mPhoneNumberList;
	private Context mContext = null;

	public PhoneNumberAdapter(Context context, int textViewResourceId, ArrayList<PhoneNumberEntry> items) {
		super(context, textViewResourceId, items);
		mPhoneNumberList = items;
		mContext = context;
	}

	public LayoutInflater getInflater() {
		return (mContext == null) ? null : (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public PhoneNumberAdapter(Context context, ArrayList<PhoneNumberEntry> items) {
		// The two-argument constructor passes the same layout that getView inflates.
		this(context, R.layout.row_item_wtd, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// ViewHolder pattern: Create a new view if this one is not recycled
		if (view == null) {
			view = getInflater().inflate(R.layout.row_item_wtd, null);
			PhoneNumberViewHolder holder = new PhoneNumberViewHolder(view);
			view.setTag(holder);
		}

		PhoneNumberViewHolder holder = (PhoneNumberViewHolder) view.getTag();
		// Final so that the anonymous task below can read this entry when it completes.
		final PhoneNumberEntry entry = mPhoneNumberList.get(position);

		// Once the view and the viewHolder are created, we can display the data
		if (entry != null) {

			new AsyncTask<PhoneNumberViewHolder, Void, Integer>() {
				private PhoneNumberViewHolder viewHolder;

				@Override
				protected Integer doInBackground(PhoneNumberViewHolder... params) {
					viewHolder = params[0];
					// onPostExecute does not read this result; only the holder stored in
					// viewHolder is used.
					return -1;
				}

				@Override
				protected void onPostExecute(Integer result) {
					Log.d("VPHO:EventInfoAdapter", "Holder: " + viewHolder);

					viewHolder.getTvPhoneNumber().setText(entry.getPhoneNumber());
					viewHolder.getTvPrice().setText(entry.getPrice());
					viewHolder.getTvPhoneType().setText(entry.getType());

					viewHolder.getLlMain().setVisibility(View.VISIBLE);

				}
			}.execute(holder);
		}

		return view;
	}

}
