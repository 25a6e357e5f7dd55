package com.altetia.ui.viewholder;

import android.graphics.Typeface;
import android.view.View;

/**
 * Cached view holder for row items
 * This class implements row item view holder pattern to improve performance of list view
 */
public class ContactViewHolder extends BaseContactViewHolder {


	public ContactViewHolder(View _row) {
		super(_row);
		// GONE rather than the base INVISIBLE, so the number takes no space in contact rows.
		getViewVName().setTypeface(null, Typeface.NORMAL);
		getViewNumber().setVisibility(View.GONE);

	}
	
	public String getVName() {
		return this.getViewVName().getText().toString();
	}

	public void setVName(String value) {
		this.getViewVName().setText(value);
	}


}
