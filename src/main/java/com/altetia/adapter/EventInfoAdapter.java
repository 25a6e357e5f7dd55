/*
 * Renders call history entries with a call icon, the caller label, the time, a call type text and
 * an optional arrow. Binding runs in an AsyncTask's onPostExecute, which reads isArrow at the
 * moment it runs, so setArrow takes effect for rows bound after the call.
 */
package com.altetia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.altetia.R;
import com.altetia.bean.CallEventEntry;
import com.altetia.ui.viewholder.CallHistoryViewHolder;
import com.altetia.util.StringUtil;

import java.util.ArrayList;

public class EventInfoAdapter extends ArrayAdapter<CallEventEntry> {

    private ArrayList<CallEventEntry> mEventInfoList;
    private Context mContext = null;
    /**
     * Whether rows show the trailing arrow; true until setArrow changes it.
     */
    private boolean isArrow = true;

    public EventInfoAdapter(Context context, int textViewResourceId,
	    ArrayList<CallEventEntry> eventList) {
	super(context, textViewResourceId, eventList);
	this.mEventInfoList = eventList;
	this.mContext = context;
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public EventInfoAdapter(Context context, ArrayList<CallEventEntry> eventList) {
	this(context, R.layout.historyline, eventList);
    }

    public void setArrow(boolean status) {
	this.isArrow = status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;
	if (view == null) {
	    view = getInflater().inflate(R.layout.historyline, (ViewGroup) null);
	    CallHistoryViewHolder holder = new CallHistoryViewHolder(view);
	    view.setTag(holder);
	}

	final CallHistoryViewHolder holder = (CallHistoryViewHolder) view
		.getTag();
	final CallEventEntry f = mEventInfoList.get(position);
	final View viewHolder = view;

	if (f != null) {
	    // doInBackground only keeps the holder and returns null; the row is filled on the main
	    // thread in onPostExecute.
	    new AsyncTask<CallHistoryViewHolder, Void, Bitmap>() {
		private CallHistoryViewHolder v;

		@Override
		protected Bitmap doInBackground(CallHistoryViewHolder... params) {
		    v = params[0];
		    return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
		    // Update UI with the results from background thread

		    // event types: 0 = incoming, 2 = outgoing, 4 = missed
		    Log.d("VPHO:EventInfoAdapter", "Holder: " + v);
		    // Only type 2 gets the outgoing icon; 0, 4 and any other value get the incoming icon.
		    if (f.getEventType() == 0) {
			v.getViewCallIcon().setImageResource(
				R.drawable.history_incoming);
		    } else if (f.getEventType() == 2) {
			v.getViewCallIcon().setImageResource(
				R.drawable.history_outgoing);
		    } else {
			v.getViewCallIcon().setImageResource(
				R.drawable.history_incoming);
		    }

		    // Only type 4 paints the name opaque red; every other type gets opaque black, which
		    // also resets a recycled red row.
		    if (f.getEventType() == 4) {
			v.getViewUserName().setTextColor(0xffff0000);
		    } else {
			v.getViewUserName().setTextColor(0xff000000);
		    }
		    v.getViewUserName().setText(
			    StringUtil.removeVN(f.getLabel()));
		    v.getViewCallTime().setText(f.getDate());

		    if (f.getEventType() == 0) {
			v.getViewCallType().setText(
				viewHolder.getResources().getString(
					R.string.incoming_call));
		    } else if (f.getEventType() == 2) {
			v.getViewCallType().setText(
				viewHolder.getResources().getString(
					R.string.outgoing_call));
		    } else {
			// Any type other than 0 or 2 reads as missed: type 3, for example, shows the incoming
			// icon, a black name and the missed_call text.
			v.getViewCallType().setText(
				viewHolder.getResources().getString(
					R.string.missed_call));
		    }

		    // Visibility is set both ways so a recycled row never keeps an arrow state from its
		    // previous entry.
		    if (isArrow) {
			v.getViewArrow().setVisibility(View.VISIBLE);
		    } else {
			v.getViewArrow().setVisibility(View.GONE);
		    }

		    v.getViewMainLayout().setVisibility(View.VISIBLE);
		}
	    }.execute(holder);
	}
	return view;
    }
}
