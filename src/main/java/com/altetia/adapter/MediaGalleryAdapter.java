/*
 * Shows media file entries as gallery rows, one MediaGalleryViewHolder per inflated view. Unlike
 * the task-based adapters, it binds synchronously: getView hands each entry to the holder's
 * setImage during the call.
 */
package com.altetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.altetia.R;
import com.altetia.bean.MediaFileEntry;
import com.altetia.ui.viewholder.MediaGalleryViewHolder;

import java.util.ArrayList;

public class MediaGalleryAdapter extends ArrayAdapter<MediaFileEntry> {

    private Context mContext = null;
    private ArrayList<MediaFileEntry> mFileEntries = null;

    public MediaGalleryAdapter(Context context, ArrayList<MediaFileEntry>entries) {
	super(context, R.layout.gallery_row_item, entries);
	mContext = context;
	mFileEntries = entries;
    }

    public LayoutInflater getInflater() {
	return mContext == null ? null : (LayoutInflater) mContext
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;
	MediaGalleryViewHolder holder;
	// The holder is created once per inflated view and kept in its tag, so recycled views reuse it
	// rather than building a new one.
	if (view == null) {
	    view = getInflater().inflate(R.layout.gallery_row_item, null);
	    holder = new MediaGalleryViewHolder(view);
	    view.setTag(holder);

	} else {
	    holder = (MediaGalleryViewHolder) view.getTag();
	}

	MediaFileEntry entry = mFileEntries.get(position);
	// A null entry, or a recycled view without a holder tag, leaves the view as it was.
	if (entry != null && holder != null) {
	    holder.setImage(entry);
	}

	return view;
    }
}
