package com.altetia.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.bean.CallParticipantInfo;

import java.util.ArrayList;

/**
 * Read-only rows showing name, location and photo in voice_item_contact. No view holder is used,
 * so every bind repeats the findViewById lookups.
 */
public class ParticipantInfoAdapter extends ArrayAdapter<CallParticipantInfo> {

	private ArrayList<CallParticipantInfo> mParticipantInfoList;

	public ParticipantInfoAdapter(Context context, int textViewResourceId, ArrayList<CallParticipantInfo> items) {
		super(context, textViewResourceId, items);
		mParticipantInfoList = items;
	}

	@Override
	/**
	 * Get a View that displays the data at the specified position in the data set. 
	 * 
	 * Tip : The convertView is null at the beginning because there is no view to recycle.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// First of all we have to create the view if this one is not recycled.
		// 'Recycling' here refers on the convertView parameter of this method.
		if (view == null) { // If it is the first time I create the view
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated once per new row. A recycled convertView is reused as it is.
			view = vi.inflate(R.layout.voice_item_contact, null);
		}

		CallParticipantInfo selectedParticipantInfo = mParticipantInfoList.get(position);
		
		// Once the view is available, we can display the status
		if (selectedParticipantInfo != null) {
			TextView tvUserName = (TextView) view.findViewById(R.id.username);
			TextView tvLocation = (TextView) view.findViewById(R.id.location);
			ImageView ivProfilePict = (ImageView) view.findViewById(R.id.prof);

			// Each lookup is null-checked, so the layout may leave out any of these views.
			if (tvUserName != null) {
				tvUserName.setText(selectedParticipantInfo.getUserName());
			}

			if (tvLocation != null) {
				tvLocation.setText(selectedParticipantInfo.getUserLocation());
			}

			byte[] bt = selectedParticipantInfo.getUserPhoto();

			if (ivProfilePict != null) {
				byte[] b = selectedParticipantInfo.getUserPhoto();

				// No photo falls back to the default picture. Otherwise the bytes are decoded
				// again on every bind.
				if (b != null) {
					ivProfilePict.setImageBitmap(BitmapFactory.decodeByteArray(bt, 0, bt.length));
				} else {
					ivProfilePict.setImageResource(R.drawable.profilepicture);
				}
			}
		}
		return view;
	}

}
