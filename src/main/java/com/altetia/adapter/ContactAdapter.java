/*
 * Backs a contact list view: each row is bound from a Contact, and a text filter narrows the rows
 * by full name. Two lists are kept. mContactList is the list handed to ArrayAdapter, which clear
 * and add rewrite. mOriginalContactList is a full snapshot that only the constructor and
 * setListItems replace. Filtering reads the snapshot and publishResults refills the displayed
 * list, so an empty query brings every contact back. Row binding is deferred to an AsyncTask's
 * onPostExecute, and the selected position is reset to -1 whenever setListItems reloads the rows.
 */
package com.altetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.ui.viewholder.BaseContactViewHolder;
import com.altetia.ui.viewholder.ContactViewHolder;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<Contact> {
    private static final String LOG_TAG = "VPHO:ContactAdapter";

    /**
     * Same list object given to the superclass, so the clear and add calls below change what
     * getView reads through it.
     */
    private List<Contact> mContactList = null;
    /**
     * Full unfiltered snapshot; volatile because Filter runs performFiltering on a worker thread
     * while setListItems may swap this reference from another thread.
     */
    private volatile List<Contact> mOriginalContactList = null;
    private Context mContext = null;
    private int mSelectedPosition = -1;
    private ContactFilter mContactFilter = null;

    public ContactAdapter(Context context, int textViewResourceId,
	    ArrayList<Contact> items) {
	super(context, textViewResourceId, items);
	mContext = context;
	mContactList = items;
	// A separate copy, so later clear and add calls on the displayed list leave the snapshot
	// intact.
	mOriginalContactList = new ArrayList<Contact>(mContactList);
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListItems(List<Contact> list) {
	// Notifications are paused during the refill so listeners see one change after the last add
	// instead of one per contact.
	setNotifyOnChange(false);
	clear();

	// The new snapshot is built apart and assigned in one step, so a filter running meanwhile sees
	// either the old list or the complete new one.
	List<Contact> original = new ArrayList<Contact>();
	for (Contact c : list) {
	    add(c);
	    original.add(c);
	}
	mOriginalContactList = original;

	mSelectedPosition = -1;
	setNotifyOnChange(true);
	notifyDataSetChanged();
    }

    public ContactAdapter(Context context, ArrayList<Contact> items) {
	this(context, BaseContactViewHolder.getResourceId(), items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;
	if (view == null) {
	    view = getInflater().inflate(BaseContactViewHolder.getResourceId(),
		    (ViewGroup) null);
	    ContactViewHolder holder = new ContactViewHolder(view);
	    view.setTag(holder);
	}

	// New and recycled views alike carry the ContactViewHolder stored in their tag when first
	// inflated.
	final ContactViewHolder holder = (ContactViewHolder) view.getTag();
	final Contact rowData = mContactList.get(position);
	final View viewHolder = view;

	if (rowData != null && holder != null) {
	    // doInBackground only keeps the holder and returns null; all binding happens in
	    // onPostExecute on the main thread, after this view has already been returned.
	    new AsyncTask<ContactViewHolder, Void, Bitmap>() {
		private ContactViewHolder v;

		@Override
		protected Bitmap doInBackground(ContactViewHolder... params) {
		    v = params[0];
		    return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		    // Update UI with the results from background thread

		    if (rowData.isSeparatorNeeded()) {
			// Separator rows show only the header text and hide the contact content, normal rows
			// the reverse, so a recycled view never keeps the other kind's layout.
			v.getSeparatorText().setText(
				rowData.getSeparatorText());
			v.getSeparator().setVisibility(View.VISIBLE);
			v.getViewContentLayout().setVisibility(View.GONE);
		    } else {
			v.getSeparator().setVisibility(View.GONE);
			v.getViewContentLayout().setVisibility(View.VISIBLE);
		    }

		    // New contacts get a fixed RGB highlight; others get the selector drawable back, which
		    // also clears a highlight left on a recycled row.
		    if (rowData.isNew()) {
			v.getViewMainLayout().setBackgroundColor(
				Color.rgb(245, 214, 109));
		    } else {
			v.getViewMainLayout().setBackgroundResource(
				R.drawable.cell_selector);
		    }

		    v.setUserName(rowData.getFullName());
		    v.setPhoto(rowData.getLastPictureBitmap());
		    // The second line shows the mobile phone when set, otherwise the vname passed through
		    // StringUtil.removeVN; a waiting contact overrides both below.
		    if (TextUtils.isEmpty(rowData.getMobilePhone())) {
			v.setVName(StringUtil.removeVN(rowData.getVname()));
		    } else {
			v.setVName(rowData.getMobilePhone());
		    }

		    // flags: 2 = waiting, 1 = later
		    if (rowData.getFlags() == 2) {
			// Waiting status replaces whichever second line was set above with the contact_waiting
			// string.
			v.setVName(viewHolder.getResources().getString(
				R.string.contact_waiting));
			v.getViewNumber().setVisibility(View.VISIBLE);
			v.getViewNumber().setText("");
			v.getViewNumber().setBackgroundResource(
				R.drawable.contact_pending_icon);
		    } else if (rowData.getFlags() == 1) {
			v.getViewNumber().setVisibility(View.VISIBLE);
			v.getViewNumber().setText("");
			v.getViewNumber().setBackgroundResource(
				R.drawable.contact_later_icon);
		    } else {
			// Any other flag value hides the status badge.
			v.getViewNumber().setVisibility(View.GONE);
		    }

		    v.getViewMainLayout().setVisibility(View.VISIBLE);
		}
	    }.execute(holder);
	}
	return view;
    }

    /**
     * Stores the position without notifying, unlike setSelectedPosition, so nothing redraws until
     * the next refresh.
     */
    public void setSelected(int pos) {
	Log.d(LOG_TAG,
		String.format("setSelected(%1$d) current selectedPos=%2$d",
			pos, mSelectedPosition));
	mSelectedPosition = pos;
    }

    public void setSelectedPosition(int pos) {
	Log.d(LOG_TAG, String.format(
		"setSelectedPosition(%1$d) current selectedPos=%2$d", pos,
		mSelectedPosition));
	mSelectedPosition = pos;
	// inform the view of this change
	notifyDataSetChanged();
    }

    public int getSelectedPosition() {
	Log.d(LOG_TAG, "getSelectedPosition() selectedPos=" + mSelectedPosition);
	return mSelectedPosition;
    }

    @Override
    public Filter getFilter() {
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

	    // An empty or null query returns the snapshot itself as the result, not a copy.
	    if (TextUtils.isEmpty(constraint)) {
		results.values = mOriginalContactList;
		results.count = mOriginalContactList.size();
	    } else {
		List<Contact> filteredResults = getFilteredResults(constraint);
		results.values = filteredResults;
		results.count = filteredResults.size();

	    }

	    return results;
	}

	@Override
	protected void publishResults(CharSequence constraint,
		FilterResults results) {
	    Log.d(LOG_TAG, "**** PUBLISHING RESULTS for: " + constraint);
	    setNotifyOnChange(false);
	    // Rows are replaced with the result list while the snapshot stays untouched, so each new
	    // query starts again from every contact.
	    clear();

	    for (Contact c : (List<Contact>) results.values) {
		add(c);
	    }
	    setNotifyOnChange(true);
	    notifyDataSetChanged();
	}

	protected List<Contact> getFilteredResults(CharSequence constraint) {
	    // Matching is a case-insensitive substring test on the full name: query "AN" becomes "an"
	    // and matches "Anna Smith" through "anna smith".
	    String search = constraint.toString().toLowerCase();
	    List<Contact> list = new ArrayList<Contact>();

	    // The reference is read once into a local, so a concurrent setListItems cannot switch
	    // lists partway through the loop.
	    List<Contact> source = mOriginalContactList;
	    int len = source.size();
	    for (int i = 0; i < len; i++) {
		boolean rez = false;

		String name = source.get(i).getFullName()
			.toLowerCase();
		if (name.contains(search)) {
		    rez |= true;
		}

		if (rez) {
		    list.add(source.get(i));
		}
	    }
	    return list;
	}
    }
}
