/*
 * Holds the title, photo and last-seen views of a chat header, each found by id on first use and
 * then cached. fillFields copies a Contact's name and picture in and hides the status line, and
 * setStatus can show it again. Photos are made square, using the placeholder's height for both
 * sides.
 */
package com.altetia.ui.viewholder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.util.BitmapUtil;
import com.altetia.util.StringUtil;

/**
 * Cached view holder for the chat header
 */
public class ChattingHeader {

	private View mRow;

	protected TextView tvName = null;
	protected ImageView ivPhoto = null;
	protected TextView tvStatus = null;

	public ChattingHeader(View _row) {
		mRow = _row;
	}

	protected TextView getViewUserName() {
		if (this.tvName == null)
			this.tvName = (TextView) mRow.findViewById(R.id.title);
		return this.tvName;
	}

	protected ImageView getViewPhoto() {
		if (this.ivPhoto == null)
			this.ivPhoto = (ImageView) mRow.findViewById(R.id.photo);
		return this.ivPhoto;
	}

	protected TextView getViewUserStatus() {
		if (this.tvStatus == null)
			this.tvStatus = (TextView) mRow.findViewById(R.id.last_seen);
		return this.tvStatus;
	}

	public void fillFields(Contact contact) {
		// A null contact is ignored, which leaves the earlier values on screen.
		if (contact != null) {
			this.setUserName(StringUtil.removeVN(contact.getFullName()));
			this.setPhoto(contact.getLastPictureBitmap());
			this.getViewUserStatus().setVisibility(View.GONE);

		}
	}
	
	

	public String getUserName() {
		return this.getViewUserName().getText().toString();
	}

	public void setUserName(String value) {
		this.getViewUserName().setText(value);
	}

	public void setStatus(String s) {
		// Empty text collapses the line with GONE so that it takes no space; s must not be null.
		if (s.length() == 0) {
			this.getViewUserStatus().setVisibility(View.GONE);
		}
		else{
			this.getViewUserStatus().setVisibility(View.VISIBLE);
		}
		this.getViewUserStatus().setText(s);
	}

	public void setPhoto(Bitmap bitmap) {
		Bitmap src = BitmapUtil.decodeResource(mRow.getResources(), R.drawable.profilepicture);
		// Only the height is used, so the output is square: an 80-pixel-tall placeholder gives an
		// 80x80 photo whatever the shape of the source.
		int h = src.getHeight();
		Bitmap dest = src;
		if (bitmap != null) {
			dest = Bitmap.createScaledBitmap(bitmap, h, h, true);
			dest = BitmapUtil.getRoundedCornerBitmap(dest, h, h, ActiveFrame.getTabContext(), 5L);
		}

		this.getViewPhoto().setImageBitmap(dest);
	}

	public void setPhoto(byte[] blob) {
		Bitmap bitmap = null;

		if (blob != null) {
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}

		setPhoto(bitmap);
	}

	public void setPhotoResource(int res) {
		// A negative id is ignored and the current photo stays.
		if (res > -1) {
			Bitmap bitmap = BitmapUtil.decodeResource(mRow.getResources(), res);
			setPhoto(bitmap);

		}
	}

	/**
	 * This goes through getViewPhoto, so the listener attaches to the cached photo view even
	 * before any photo has been set.
	 */
	public void setOnPhotoClickListener(View.OnClickListener bl) {
		this.getViewPhoto().setOnClickListener(bl);
	}

}
