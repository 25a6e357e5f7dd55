package com.altetia.ui.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.altetia.R;

/**
 * Cached view holder for row items
 * This class implements row item view holder pattern to improve performance of list view
 */
public class ParticipantViewHolder extends BaseContactViewHolder {

	protected TextView tvLocation = null;
	protected Button btnEndCallButton = null;

	/**
	 * The participant layout must also contain the ids the base constructor looks up. The number
	 * is then removed from the layout with GONE.
	 */
	public ParticipantViewHolder(View _row) {
		super(_row);
		getViewVName().setTypeface(null, Typeface.NORMAL);
		getViewNumber().setVisibility(View.GONE);
	}

	/**
	 * Static methods are not overridden. Calling this through a BaseContactViewHolder reference
	 * returns the contact layout instead.
	 */
	public static int getResourceId() {
		return R.layout.row_item_participant;
	}

	public String getVName() {
		return this.getViewVName().getText().toString();
	}

	public void setVName(String value) {
		this.getViewVName().setText(value);
	}

}
