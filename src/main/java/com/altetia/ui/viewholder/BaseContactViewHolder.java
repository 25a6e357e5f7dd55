/*
 * Holds one contact row with the same cached lookup: each getter finds its child view by id once
 * and keeps it in a field. Besides name, time and photo, it exposes the load spinner, the main and
 * content layouts, and a section separator with its label, all public so callers can toggle them
 * directly. The constructor hides only the number view. All photo input goes through
 * setPhoto(Bitmap), which also makes the photo view visible.
 */
package com.altetia.ui.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.util.BitmapUtil;

/**
 * Cached view holder for row items
 * This class implements row item view holder pattern to improve performance of list view
 */
public class BaseContactViewHolder {

	public static String LOG_TAG = "VPHO:BaseContactViewHolder";

	/**
	 * Root row view that every lookup is scoped to; the constructor assigns it before calling any
	 * getter.
	 */
	protected View mRow;

	protected TextView tvName = null;
	protected TextView tvVName = null;
	protected ImageView ivPhoto = null;
	protected TextView tvNumber = null;
	protected TextView tvTime = null;
	protected TextView tvSeparator = null;
	protected ProgressBar pbLoad = null;
	protected LinearLayout llMain = null;
	protected LinearLayout llContent = null;
	protected LinearLayout llSeparator = null;

	public BaseContactViewHolder(View _row) {
		mRow = _row;
		// INVISIBLE rather than GONE keeps the number's space in the row layout.
		getViewNumber().setVisibility(View.INVISIBLE);

	}

	public static int getResourceId() {
		return R.layout.row_item_contact;
	}

	protected TextView getViewUserName() {
		if (tvName == null)
			tvName = (TextView) mRow.findViewById(android.R.id.text1);
		return tvName;
	}

	protected TextView getViewVName() {
		if (tvVName == null)
			tvVName = (TextView) mRow.findViewById(android.R.id.text2);
		return tvVName;
	}

	public TextView getViewNumber() {
		if (tvNumber == null)
			tvNumber = (TextView) mRow.findViewById(R.id.number);
		return tvNumber;
	}

	protected TextView getViewTime() {
		if (tvTime == null)
			tvTime = (TextView) mRow.findViewById(R.id.time);
		return tvTime;
	}

	protected ImageView getViewPhoto() {
		if (ivPhoto == null)
			ivPhoto = (ImageView) mRow.findViewById(android.R.id.icon);
		return ivPhoto;
	}

	public ProgressBar getViewSpinner() {
		if (pbLoad == null)
			pbLoad = (ProgressBar) mRow.findViewById(R.id.progressBar1);
		return pbLoad;
	}

	public LinearLayout getViewContentLayout() {
		if (llContent == null)
			llContent = (LinearLayout) mRow.findViewById(R.id.linearLayout2);
		return llContent;
	}

	public LinearLayout getViewMainLayout() {
		if (llMain == null)
			llMain = (LinearLayout) mRow.findViewById(R.id.lay_row_item);
		return llMain;
	}

	public LinearLayout getSeparator() {
		if (llSeparator == null)
			llSeparator = (LinearLayout) mRow.findViewById(R.id.separator);
		return llSeparator;
	}

	public TextView getSeparatorText() {
		if (tvSeparator == null)
			tvSeparator = (TextView) mRow.findViewById(R.id.txt_separator);
		return tvSeparator;
	}

	public String getUserName() {
		return this.getViewUserName().getText().toString();
	}

	public void setUserName(String value) {
		this.getViewUserName().setText(value);
	}

	/**
	 * Each call shows the time view again, even for an empty string, and nothing in this class
	 * hides it.
	 */
	public void setTime(String value) {
		this.getViewTime().setText(value);
		this.getViewTime().setVisibility(View.VISIBLE);
	}

	public void setPhoto(Bitmap bitmap) {
		// The placeholder is shown when no bitmap is given and defines the target size
		Bitmap src = BitmapUtil.decodeResource(mRow.getResources(), R.drawable.placeholder_default_s);
		// The target size comes from the placeholder: with a 48x48 placeholder, any photo is
		// scaled to exactly 48x48, without keeping its aspect ratio, and then passed to
		// BitmapUtil.getRoundedCornerBitmap.
		int w = src.getWidth(), h = src.getHeight();
		Bitmap dest = src;
		if (bitmap != null) {
			dest = Bitmap.createScaledBitmap(bitmap, w, h, true);
			dest = BitmapUtil.getRoundedCornerBitmap(dest, w, h, ActiveFrame.getTabContext(), 5L);
		}

		this.getViewPhoto().setImageBitmap(dest);
		// Visibility is set on every call, so a photo view hidden elsewhere appears again whenever
		// a photo or the placeholder is assigned.
		this.getViewPhoto().setVisibility(View.VISIBLE);

	}

	public void setPhoto(byte[] blob) {
		Bitmap bitmap = null;

		if (blob != null) {
			// decodeByteArray returns null for bytes it cannot decode, so corrupt data shows the
			// placeholder.
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		setPhoto(bitmap);
	}

	public void setPhotoResource(int res) {
		// A negative id skips the update entirely and keeps whatever image the view already shows.
		if (res > -1) {
			Bitmap bitmap = BitmapUtil.decodeResource(mRow.getResources(), res);
			setPhoto(bitmap);

		}
	}
}
