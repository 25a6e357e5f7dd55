/*
 * Shows conference participants as rows with a name, a location text and a photo, choosing between
 * two row layouts by the location text. Participants whose location is exactly "Connected" or
 * "Calling..." count as active and use voice_item_contact2. All other participants use
 * voice_item_contact and are disabled when their row is created. getViewTypeCount and
 * getItemViewType keep the two layouts apart, so a recycled view has the layout its row needs.
 */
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

public class VoiceConferenceAdapter extends ArrayAdapter<CallParticipantInfo> {

	private ArrayList<CallParticipantInfo> mParticipantInfoList;

	public VoiceConferenceAdapter(Context context, int textViewResourceId, ArrayList<CallParticipantInfo> items) {
		super(context, textViewResourceId, items);
		mParticipantInfoList = items;
	}

	@Override
	public int getViewTypeCount() {
		// Two types: 0 for inactive or null entries, and 1 for active ones.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		CallParticipantInfo participant = mParticipantInfoList.get(position);
		if (participant != null && ("Connected".equals(participant.getUserLocation())
				|| "Calling...".equals(participant.getUserLocation()))) {
			return 1;
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		CallParticipantInfo selectedParticipant = mParticipantInfoList.get(position);

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// This default layout stays only when the entry is null; for a non-null entry it is
			// replaced below.
			view = vi.inflate(R.layout.voice_item_contact, null);
			
			// Active participants get the alternate row layout
			if (selectedParticipant != null) {
				
				// Exact, case-sensitive match. "Connected" and "Calling..." get
				// voice_item_contact2, anything else gets voice_item_contact. getItemViewType
				// makes sure a recycled view already has the matching layout.
				if(selectedParticipant.getUserLocation().equals("Connected"))
				{
					view = vi.inflate(R.layout.voice_item_contact2, null);
				}
				else if(selectedParticipant.getUserLocation().equals("Calling..."))
				{
					view = vi.inflate(R.layout.voice_item_contact2, null);
				}
				else
				{
					 view = vi.inflate(R.layout.voice_item_contact, null);
					// Only freshly inflated inactive rows are disabled here; a recycled view keeps
					// the enabled state it was given when it was created.
					view.setEnabled(false);
				}
			}
		}

		if (selectedParticipant != null) {
			TextView tvUserName = (TextView) view.findViewById(R.id.username);
			TextView tvLocation = (TextView) view.findViewById(R.id.location);
			ImageView ivProfile = (ImageView) view.findViewById(R.id.prof);

			if (tvUserName != null) {
				tvUserName.setText(selectedParticipant.getUserName());
			}

			if (tvLocation != null) {
				tvLocation.setText(selectedParticipant.getUserLocation());
			}

			// A non-null photo is decoded into a bitmap each time the row is bound; a null photo
			// falls back to the profilepicture drawable.
			byte[] bt = selectedParticipant.getUserPhoto();

			if (ivProfile != null) {
				byte[] b = selectedParticipant.getUserPhoto();

				if (b != null) {
					ivProfile.setImageBitmap(BitmapFactory.decodeByteArray(bt, 0, bt.length));
				} else {
					ivProfile.setImageResource(R.drawable.profilepicture);
				}
			}
		}
		return view;
	}
	
}
