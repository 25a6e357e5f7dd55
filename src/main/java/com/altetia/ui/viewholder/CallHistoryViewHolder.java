package com.altetia.ui.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altetia.R;

/**
 * Cached view holder for row items
 * This class implements row item view holder pattern to improve performance of list view
 */
public class CallHistoryViewHolder {

	public static String LOG_TAG = "VPHO:CallHistoryViewHolder";

	protected View mRow;
	protected LinearLayout llMain = null;
	protected TextView tvna = null;// User name
	protected TextView tvda = null;// Call date
	protected TextView tvCallType = null;// Call type: in, out, missed call
	protected ImageView iph = null;// Arrow
	protected ImageView ist = null;// Call icon

	/**
	 * Nothing is looked up here. Every view is found on its first getter call.
	 */
	public CallHistoryViewHolder(View _row) {
		mRow = _row;
	}

	/**
	 * The layout must provide every id the getters below look up.
	 */
	public static int getResourceId() {
		return R.layout.historyline;
	}

	public LinearLayout getViewMainLayout() {
		if (llMain == null)
			llMain = (LinearLayout) mRow.findViewById(R.id.lay_row_item);
		return llMain;
	}

	public TextView getViewUserName() {
		if (tvna == null)
			tvna = (TextView) mRow.findViewById(R.id.history_username);
		return tvna;
	}

	public TextView getViewCallTime() {
		if (tvda == null)
			tvda = (TextView) mRow.findViewById(R.id.history_calltime);
		return tvda;
	}

	public TextView getViewCallType() {
		if (tvCallType == null)
			tvCallType = (TextView) mRow.findViewById(R.id.history_calltype);
		return tvCallType;
	}

	/**
	 * The call icon is held in ist and the arrow in iph. Keep this pairing when editing the
	 * getters.
	 */
	public ImageView getViewCallIcon() {
		if (ist == null)
			ist = (ImageView) mRow.findViewById(R.id.history_icon);
		return ist;
	}

	public ImageView getViewArrow() {
		if (iph == null)
			iph = (ImageView) mRow.findViewById(R.id.arrow);
		return iph;
	}

}
