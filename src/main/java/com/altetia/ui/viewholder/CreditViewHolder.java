package com.altetia.ui.viewholder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altetia.R;

/**
 * Holder for a credit row. Each view is looked up once on first use and then cached.
 */
public class CreditViewHolder {
	
	/**
	 * Main layout
	 */
	private LinearLayout llMain = null;
	
	/**
	 * Title of the credit
	 */
	private TextView tvTitle = null;
	
	/**
	 * Subtitle of the credit
	 */
	private TextView tvSubtitle = null;
	
	/**
	 * Price of the credit
	 */
	private TextView tvPrice = null;
	
	/**
	 * View
	 */
	protected View mRow;
	
	/**
	 * Default constructor
	 * @param _row row view
	 */
	public CreditViewHolder(View _row){
		mRow = _row;
	}
	
	/**
	 * Get layout id file
	 * @return credit layout id
	 */
	public static int getResourceId(){
		return R.layout.row_item_credit;
	}
	
	/**
	 * Exposes the row view this holder was built for.
	 */
	public View getmRow() {
		return mRow;
	}

	/**
	 * Get main layout via id
	 * @return main layout
	 */
	public LinearLayout getMainLayout(){
		// Looked up on first call only. Later calls return the cached layout.
		if(llMain == null)
			llMain = (LinearLayout)mRow.findViewById(R.id.lay_credit);
		return llMain;
	}
	
	/**
	 * Get title text via id
	 * @return title
	 */
	public TextView getViewTitle(){
		if(tvTitle == null)
			tvTitle = (TextView)mRow.findViewById(R.id.credit_title);
		return tvTitle;
	}
	
	/**
	 * Get subtitle via id
	 * @return subtitle
	 */
	public TextView getViewSubtitle(){
		if(tvSubtitle == null)
			tvSubtitle = (TextView)mRow.findViewById(R.id.credit_subtitle);
		return tvSubtitle;
	}
	
	/**
	 * Get price via id
	 * @return price
	 */
	public TextView getViewPrice(){
		if(tvPrice == null)
			tvPrice = (TextView)mRow.findViewById(R.id.credit_amount);
		return tvPrice;
	}
	
}
