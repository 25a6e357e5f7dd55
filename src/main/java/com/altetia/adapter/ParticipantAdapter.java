/*
 * Binds a list of CallParticipant objects to rows built from the ParticipantViewHolder layout,
 * showing each participant's full name, call status text and latest picture. Rows are inflated
 * once and reused through a holder stored in the view tag. The adapter also keeps a selected
 * position that callers set and read back: setSelectedPosition redraws the list, setSelected only
 * records the value, and getSelectedItem resolves the position through getItem.
 */
package com.altetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.altetia.bean.CallParticipant;
import com.altetia.ui.viewholder.ParticipantViewHolder;
import com.altetia.util.Log;

import java.util.ArrayList;

public class ParticipantAdapter extends ArrayAdapter<CallParticipant> {
	private static final String LOG_TAG = "VPHO:ParticipantAdapter";

	/**
	 * The list passed to the constructor, which is also given to the superclass; getView reads
	 * rows from it by position.
	 */
	private ArrayList<CallParticipant> mParticipantList;
	private Context mContext = null;

	/**
	 * -1 means no selection, and getSelectedItem returns null for this or any other negative
	 * value.
	 */
	private int mSelectedPosition = -1;

	public ParticipantAdapter(Context context, int textViewResourceId, ArrayList<CallParticipant> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mParticipantList = items;
	}

	/**
	 * Returns null when the adapter has no context; getView calls inflate on the result, so
	 * creating a fresh row needs a non-null context.
	 */
	public LayoutInflater getInflater() {
		return (mContext == null) ? null : (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ParticipantAdapter(Context context, ArrayList<CallParticipant> items) {
		this(context, ParticipantViewHolder.getResourceId(), items);
	}

	public ArrayList<CallParticipant> getItemsList() {
		return mParticipantList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// ViewHolder pattern: Create a new view if this one is not recycled
		if (view == null) {
			view = getInflater().inflate(ParticipantViewHolder.getResourceId(), null);
			ParticipantViewHolder holder = new ParticipantViewHolder(view);
			view.setTag(holder);
		}

		// A recycled view brings back the holder set on it at creation, so the holder's view
		// lookups happen only once per row view.
		ParticipantViewHolder holder = (ParticipantViewHolder) view.getTag();
		CallParticipant rowData = mParticipantList.get(position);

		// Once the view and the viewHolder are created, we can display the data
		if (rowData != null && holder != null) {

			holder.setUserName(rowData.getFullName());
			holder.setVName(rowData.getStatusCallText());
			holder.setPhoto(rowData.getLastPictureBitmap());

		}
		return view;
	}

	/**
	 * Set the selected position without refreshing the list
	 */
	public void setSelected(int pos) {
		mSelectedPosition = pos;
		Log.d(LOG_TAG, String.format(
				"setSelected(%1$d) current selectedPos=%2$d",
				pos, mSelectedPosition));
	}
	
	public void setSelectedPosition(int pos){
		Log.d(LOG_TAG, String.format(
				"setSelectedPosition(%1$d) current selectedPos=%2$d",
				pos, mSelectedPosition));

		mSelectedPosition = pos;
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		Log.d(LOG_TAG, "getSelectedPosition() selectedPos="
				+ mSelectedPosition);

		return mSelectedPosition;
	}

	public CallParticipant getSelectedItem() {
		Log.d(LOG_TAG, "getSelectedItem() selectedPos=" + mSelectedPosition);

		return (mSelectedPosition < 0) ? null : getItem(mSelectedPosition);
	}
	
}
