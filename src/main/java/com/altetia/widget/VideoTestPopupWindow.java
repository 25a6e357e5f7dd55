/*
 * Shows a popup with a single add-contact button and reports its clicks. onCreate inflates
 * popup_videotest from the anchor's context, makes this object the button's click listener and
 * sets the layout as content. onClick maps the clicked view to a menu-item code, runs the matching
 * action, notifies the optional OnMenuItemClickListener with that code and dismisses the popup.
 */
package com.altetia.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altetia.R;

public class VideoTestPopupWindow extends BasePopupWindow
				implements View.OnClickListener {

	public static final int MI_UNKNOWN 				= -1;
	public static final int MI_NONE 				= 0;
	public static final int MI_ADDCONTACTS 			= 1;
	  
	public interface OnMenuItemClickListener {
		public void onClick(View v, int mi);
	}
	
	OnMenuItemClickListener onItemClickListener = null;
	
	public OnMenuItemClickListener getOnMenuItemClickListener() {
		return onItemClickListener;
	}

	public void setOnMenuItemClickListener(
		OnMenuItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	public VideoTestPopupWindow(View anchor) {
		super(anchor);
	}
	
	protected void onCreate() {
		
		// create popup view
		LayoutInflater inflater = (LayoutInflater)anchor.getContext()
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.popup_videotest, 
														null);

		// setup button on click handler
		Button btnAddContacts = (Button)layout.findViewById(R.id.btnAddContact);
		// The button is looked up defensively; if the layout lacks it, no click ever reaches
		// onClick.
		if(btnAddContacts!=null)
			btnAddContacts.setOnClickListener(this);
		
		// set contents view
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// Stays MI_UNKNOWN (-1) for any view id without a case, and the listener is still told
		// about that click.
		int mi = MI_UNKNOWN;
		
        switch (v.getId()) {
	        case R.id.btnAddContact:
	        	mi = MI_ADDCONTACTS;
	        	doAddContacts();
	        	break;
        }
        
        if (onItemClickListener != null)
        	onItemClickListener.onClick(v, mi);
		dismiss();
	}
	
	public void doAddContacts() {
	}
}
