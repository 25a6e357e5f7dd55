package com.altetia.ui.viewholder;

import android.graphics.Typeface;
import android.view.View;

/**
 * Cached view holder for row items
 * This class implements row item view holder pattern to improve performance of list view
 */
public class ChatViewHolder extends BaseChatViewHolder {

	public ChatViewHolder(View _row) {
		super(_row);
		// The base constructor hid the number, so it is shown again here. The message is italic.
		getViewVName().setTypeface(null, Typeface.ITALIC);
        getViewNumber().setVisibility(View.VISIBLE);

	}
	
	public String getMessage() {
		return this.getViewVName().getText().toString();
	}
	
	/**
	 * Throws NumberFormatException if the text is not an integer, for example before setNumber has
	 * been called.
	 */
	public int getNumber() {
		return Integer.parseInt(this.getViewNumber().getText().toString());
	}

	public void setMessage(String value) {
	    this.getViewVName().setEmojiText(value, 0.4);
	}
	
	public void setNumber(int num) {
		this.getViewNumber().setText(""+num);
		// The text is still set when hidden. setNumber(0) stores "0" invisibly, and getNumber then
		// returns 0.
		if(num < 1) this.getViewNumber().setVisibility(View.INVISIBLE);
		else this.getViewNumber().setVisibility(View.VISIBLE);
	}

}
