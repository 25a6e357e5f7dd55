/*
 * Lists dialog entries, each row a text from getInfo beside an image whose resource id comes from
 * getImageSource. With no holder, getView looks up both child views on every call, whether the
 * view is new or recycled.
 */
package com.altetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.R;
import com.altetia.bean.DialogEntry;

import java.util.ArrayList;

public class CustomDialogInfoAdapter extends ArrayAdapter<DialogEntry> {

	private ArrayList<DialogEntry> mDialogEntryList;
	private Context mContext = null;

	public CustomDialogInfoAdapter(Context context, int textViewResourceId,
			ArrayList<DialogEntry> items) {
		super(context, textViewResourceId, items);
		mDialogEntryList = items;
		this.mContext = context;
	}

	public LayoutInflater getInflater() {
		return mContext == null ? null
				: (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomDialogInfoAdapter(Context context,
			ArrayList<DialogEntry> items) {
		this(context, R.layout.listdialogline, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = getInflater().inflate(R.layout.listdialogline,
					(ViewGroup) null);
		}
		// A null entry leaves a recycled view showing its previous text and image.
		DialogEntry f = mDialogEntryList.get(position);
		if (f != null) {
			TextView description = (TextView) view
					.findViewById(R.id.list_dialog_content);
			ImageView imageDesc = (ImageView) view
					.findViewById(R.id.list_dialog_image);
			description.setText(f.getInfo());
			// getImageSource must yield a drawable resource id, since it goes straight to
			// setImageResource.
			imageDesc.setImageResource(f.getImageSource());
		}
		return view;
	}
}
