/*
 * Wraps one inflated chat row and gives typed access to its child views; each getter finds its
 * view by id on first use and keeps it in a field, so reused rows skip repeated findViewById
 * calls. The constructor hides the unread number and the divider, and the setters then fill in
 * name, time and photo. Every photo path ends in setPhoto(Bitmap): a byte blob is decoded with
 * BitmapFactory and a resource id with BitmapUtil, and a null bitmap falls back to the
 * placeholder.
 */
package com.altetia.ui.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.util.BitmapUtil;
import com.altetia.widget.EmoticonTextView;

/**
 * Cached view holder for row items
 * This class implements row item view holder pattern to improve performance of list view
 */
public class BaseChatViewHolder {

	public static String LOG_TAG = "VPHO:BaseChatViewHolder";

	/**
	 * Root of the row that every lookup is scoped to, so it is assigned before the constructor
	 * calls any getter.
	 */
	protected View mRow;

	/**
	 * These fields stay null until the matching getter runs, so read them through the getters, not
	 * directly.
	 */
	protected TextView tvName = null;
	protected EmoticonTextView tvVName = null;
	protected ImageView ivPhoto = null;
	protected TextView tvNumber = null;
	protected TextView tvTime = null;
	protected ImageView ivDivider = null;

	public BaseChatViewHolder(View _row) {
		mRow = _row;
		// INVISIBLE hides the badge but keeps its layout space, so rows line up whether or not a
		// count is shown.
		getViewNumber().setVisibility(View.INVISIBLE);
		getViewDivider().setVisibility(View.INVISIBLE);
	}

	public static int getResourceId() {
		return R.layout.row_item_chat;
	}

	protected TextView getViewUserName() {
		if (tvName == null)
			tvName = (TextView) mRow.findViewById(android.R.id.text1);
		return tvName;
	}

	protected EmoticonTextView getViewVName() {
		if (tvVName == null)
			tvVName = (EmoticonTextView) mRow.findViewById(android.R.id.text2);
		return tvVName;
	}

	protected TextView getViewNumber() {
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

	protected ImageView getViewDivider() {
		if (ivDivider == null)
			ivDivider = (ImageView) mRow.findViewById(R.id.rowDivider);
		return ivDivider;
	}

	public String getUserName() {
		return this.getViewUserName().getText().toString();
	}

	public boolean isVisibleDivider() {
		return (this.getViewDivider().getVisibility() == View.VISIBLE);
	}

	public void setUserName(String value) {
		this.getViewUserName().setText(value);
	}

	public void setTime(String value) {
		this.getViewTime().setText(value);
		this.getViewTime().setVisibility(View.VISIBLE);
	}

	public void setPhoto(Bitmap bitmap) {
		// The placeholder is shown when no bitmap is given and defines the target size
		Bitmap src = BitmapUtil.decodeResource(mRow.getResources(), R.drawable.placeholder_default_s);
		// Scaling to both placeholder dimensions ignores aspect ratio: with a 48x48 placeholder, a
		// 200x100 photo becomes 48x48.
		int w = src.getWidth(), h = src.getHeight();
		Bitmap dest = src;
		if (bitmap != null) {
			dest = Bitmap.createScaledBitmap(bitmap, w, h, true);
			dest = BitmapUtil.getRoundedCornerBitmap(dest, w, h, ActiveFrame.getTabContext(), 5L);
		}

		this.getViewPhoto().setImageBitmap(dest);
	}

	public void setPhoto(byte[] blob) {
		Bitmap bitmap = null;

		if (blob != null) {
			// decodeByteArray returns null for bytes it cannot decode, and setPhoto treats that
			// like a missing photo.
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		setPhoto(bitmap);
	}

	public void setPhotoResource(int res) {
		// A negative id leaves the current photo untouched, unlike a null bitmap, which resets the
		// view to the placeholder.
		if (res > -1) {
			Bitmap bitmap = BitmapUtil.decodeResource(mRow.getResources(), res);
			setPhoto(bitmap);

		}
	}

	public void setVisibleDivider(boolean visible) {
		if (visible)
			this.getViewDivider().setVisibility(View.VISIBLE);
		else
			this.getViewDivider().setVisibility(View.INVISIBLE);
	}
}
