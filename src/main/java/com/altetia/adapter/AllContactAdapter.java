/*
 * Adapts a Vector of phone-book contacts to list rows and lets a search string narrow them by full
 * name. The Vector passed in is what the superclass and getView display, and mOriginalContactList
 * keeps an unfiltered copy. setListItems rebuilds both lists, while the filter reads only the copy
 * and rewrites only the displayed list through clear() and add(). Each row binds its holder in an
 * AsyncTask whose onPostExecute runs on the UI thread. The selected position is stored here but
 * never read by getView.
 */
package com.altetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.altetia.R;
import com.altetia.bean.PhoneBookContact;
import com.altetia.ui.viewholder.BaseContactViewHolder;
import com.altetia.ui.viewholder.ContactViewHolder;
import com.altetia.util.Log;

import java.util.List;
import java.util.Vector;

public class AllContactAdapter extends ArrayAdapter<PhoneBookContact> {
	private static final String LOG_TAG = "VPHO:AllContactAdapter";

	/**
	 * The same Vector handed to the superclass, so the adapter's clear() and add() change what
	 * getView reads by position.
	 */
	private List<PhoneBookContact> mContactList = null;
	/**
	 * Unfiltered master list that filtering searches, locked on itself while it is rebuilt or
	 * scanned.
	 */
	private List<PhoneBookContact> mOriginalContactList = null;
	private Context mContext = null;
	/**
	 * Starts at -1, meaning no selection, and goes back to -1 whenever setListItems replaces the
	 * data.
	 */
	private int mSelectedPosition = -1;
	private ContactFilter mContactFilter = null;

	public AllContactAdapter(Context context, int textViewResourceId,
			final Vector<PhoneBookContact> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mContactList = items;
		mOriginalContactList = new Vector<PhoneBookContact>(mContactList);
	}

	public LayoutInflater getInflater() {
		return mContext == null ? null
				: (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the displayed list and the master copy with the same contacts, so any active filter
	 * result is dropped.
	 */
	public void setListItems(List<PhoneBookContact> list) {
		// Turning notification off lets the clear and the adds run without a redraw each, and the
		// single notifyDataSetChanged at the end refreshes the list once.
		setNotifyOnChange(false);
		clear();
		// Holding the master list's lock keeps getFilteredResults from scanning it while it is
		// half rebuilt.
		synchronized (mOriginalContactList) {
			mOriginalContactList.clear();
			for (PhoneBookContact c : list) {
				add(c);
				mOriginalContactList.add(c);
			}
		}
		mSelectedPosition = -1;
		setNotifyOnChange(true);
		notifyDataSetChanged();
	}

	public AllContactAdapter(Context context, final Vector<PhoneBookContact> items) {
		this(context, BaseContactViewHolder.getResourceId(), items);
	}

	@Override
	public View getView(final int position, View row, ViewGroup convertView) {
		View view = row;
		// A null row means nothing can be recycled, so a new one is inflated and its holder is
		// stored in the tag for later reuse.
		if (view == null) {
			LayoutInflater vi = getInflater();
			view = vi.inflate(BaseContactViewHolder.getResourceId(), null);
			ContactViewHolder holder = new ContactViewHolder(view);
			view.setTag(holder);
		}

		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		final PhoneBookContact rowData = mContactList.get(position);

		if (rowData != null && holder != null) {
			// The background step only hands the holder through, so all binding happens in
			// onPostExecute on the UI thread.
			new AsyncTask<ContactViewHolder, Void, Bitmap>() {
				private ContactViewHolder v;

				@Override
				protected Bitmap doInBackground(ContactViewHolder... params) {
					v = params[0];
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					v.setUserName(rowData.getFullName()); // Contact/PhoneBook:
															// FullName
					v.setPhoto(rowData.getLastPictureBitmap());
					v.setVName(rowData.getNumber());

					// Only contacts of this kind show the logo view, and its text is cleared so
					// the logo alone is drawn. Other contacts hide the view with GONE.
					if (rowData.isVphoContact()) {
						v.getViewNumber().setVisibility(View.VISIBLE);
						v.getViewNumber().setText("");
						v.getViewNumber().setBackgroundResource(
								R.drawable.vphologo);
					} else {
						v.getViewNumber().setVisibility(View.GONE);
					}

					v.getViewMainLayout().setVisibility(View.VISIBLE);
				}
			}.execute(holder);
		} else {
			Log.d(LOG_TAG, "row data/holder null");
		}

		return view;
	}

	/**
	 * Changes the selection without redrawing, unlike setSelectedPosition.
	 */
	public void setSelected(int pos) {
		Log.d(LOG_TAG, String.format("setSelected(%1$d) current selectedPos=%2$d",pos, mSelectedPosition));
		mSelectedPosition = pos;
	}
	
	public void setSelectedPosition(int pos) {
		Log.d(LOG_TAG, String.format("setSelectedPosition(%1$d) current selectedPos=%2$d", pos, mSelectedPosition));
		mSelectedPosition = pos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		Log.d(LOG_TAG, "getSelectedPosition() selectedPos=" + mSelectedPosition);
		return mSelectedPosition;
	}

	@Override
	public android.widget.Filter getFilter() {
		// Built lazily and reused, so every getFilter call returns the same filter.
		if (mContactFilter == null) {
			mContactFilter = new ContactFilter();
		}

		return mContactFilter;
	}

	private class ContactFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			Log.d(LOG_TAG, "**** PERFORM FILTERING for: " + constraint);
			FilterResults results = new FilterResults();

			// An empty or null constraint returns the master list itself as the result, so
			// publishResults shows every contact again.
			if (TextUtils.isEmpty(constraint)) {
				// * no constraint => nothing to filter
				results.values = AllContactAdapter.this.mOriginalContactList;
				results.count = AllContactAdapter.this.mOriginalContactList.size();
			} else {
				// * use the constraint to filter
				List<PhoneBookContact> filteredResults;
				filteredResults = getFilteredResults(constraint);
				results.values = filteredResults;
				results.count = filteredResults.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			Log.d(LOG_TAG, "**** PUBLISHING RESULTS for: " + constraint);

			// Runs on the UI thread after performFiltering, replacing the displayed rows with one
			// notification at the end.
			setNotifyOnChange(false);
			AllContactAdapter.this.clear();
			for (PhoneBookContact c : (List<PhoneBookContact>) results.values) {
				AllContactAdapter.this.add(c);
			}
			setNotifyOnChange(true);

			notifyDataSetChanged();
		}

		protected List<PhoneBookContact> getFilteredResults(CharSequence constraint) {
			// Matching ignores case. For example, "an" matches both "Ann Lee" and "Joanna".
			String search = constraint.toString().toLowerCase();
			List<PhoneBookContact> list = new Vector<PhoneBookContact>();

			boolean rez = false;
			// The lock excludes setListItems, which clears and refills this list under the same
			// monitor.
			synchronized (AllContactAdapter.this.mOriginalContactList) {
				int len = AllContactAdapter.this.mOriginalContactList.size();
				for (int i = 0; i < len; i++) {
					// filter any field that makes sense for the application
					rez = false;
					String name = AllContactAdapter.this.mOriginalContactList.get(i)
							.getFullName().toLowerCase();
					if (name.contains(search)) {
						rez |= true;
					}
					
					if (rez) {
						list.add(AllContactAdapter.this.mOriginalContactList.get(i));
					}
				}
			}
			return list;
		}
	}
}
