/*
 * Caches the type, number and price text views and the main layout of one phone number row, each
 * found by id on the first call to its getter. getResourceId names the layout to inflate, and
 * getmRow returns the wrapped root view.
 */
package com.altetia.ui.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altetia.R;

public class PhoneNumberViewHolder {

	public static final String LOG_TAG = "VPHO:PhoneNumberViewHolder";

	/**
	 * These stay null until their getters run, so access them through the getters.
	 */
	protected TextView tvPhoneType, tvPhoneNumber, tvPrice;

	protected LinearLayout llMain;

	protected View mRow;

	public static int getResourceId() {
		return R.layout.row_item_wtd;
	}

	public View getmRow() {
		return mRow;
	}

	public PhoneNumberViewHolder(View view) {
		this.mRow = view;
	}

	public TextView getTvPhoneType() {
		if (tvPhoneType == null)
			tvPhoneType = (TextView) mRow.findViewById(R.id.number_type);
		return tvPhoneType;
	}
	
	public TextView getTvPhoneNumber(){
	    if(tvPhoneNumber == null)
	        tvPhoneNumber = (TextView) mRow.findViewById(R.id.phone_number);
	    return tvPhoneNumber;
	}
	
	public TextView getTvPrice() {
		if (tvPrice == null)
			tvPrice = (TextView) mRow.findViewById(R.id.number_price);
		return tvPrice;
	}

	public LinearLayout getLlMain() {
		if (llMain == null)
			llMain = (LinearLayout) mRow.findViewById(R.id.lay_main);
		return llMain;
	}
    
	
}
