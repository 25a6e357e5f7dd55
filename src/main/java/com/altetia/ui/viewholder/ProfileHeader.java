/*
 * Binds a profile header layout found inside a parent view and fills it from plain strings or from
 * a Contact. The constructor runs getRootView, which finds the photo, name, second-line text and
 * arrow views and installs click wrappers that forward to listener fields read at click time. The
 * fill and set methods then write text and images, skipping any view that was not found.
 * fillFields(Contact) picks a shortened name and a status line, and photos pass through setPhoto
 * for scaling and rounded corners.
 */
package com.altetia.ui.viewholder;

import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.BitmapUtil;
import com.altetia.util.StringUtil;

public class ProfileHeader {
	protected View parentView = null;
	protected View rootView = null;
	protected ImageView ivPhoto = null;
	protected TextView tvName = null;
	protected TextView tvEmail = null;
	protected TextView tvVName = null;
	protected TextView tvVNumber = null;
	protected ImageView ivGear = null;

	/**
	 * Setting these after construction takes effect on the next click; a null field makes that
	 * click do nothing.
	 */
	protected OnClickListener onPhotoClickListener = null;
	protected OnClickListener onUserNameClickListener = null;
	protected OnClickListener onContactListClickListener = null;

	public ProfileHeader(View parent) {
		super();
		parentView = parent;
		getRootView();
	}

	public View getParentView() {
		return parentView;
	}

	/**
	 * Only stores the reference; views found earlier stay bound to the old parent, since rootView
	 * is not cleared.
	 */
	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public OnClickListener getOnPhotoClickListener() {
		return onPhotoClickListener;
	}

	public void setOnPhotoClickListener(OnClickListener onPhotoClickListener) {
		this.onPhotoClickListener = onPhotoClickListener;
	}

	public void setOnUserNameClickListener(OnClickListener onUserNameClickListener) {
		this.onUserNameClickListener = onUserNameClickListener;
	}

	/**
	 * Returns false when there is no parent or the parent lacks lay_header_profile. Each view is
	 * looked up only while its field is null, so a second call keeps earlier views but replaces
	 * their click wrappers.
	 */
	protected boolean getRootView() {
		if (parentView == null) {
			return false;
		}

		if (rootView == null) {
			rootView = parentView.findViewById(R.id.lay_header_profile);
		}

		if (rootView == null) {
			return false;
		}

		if (ivPhoto == null) {
			ivPhoto = (ImageView) rootView.findViewById(R.id.portrait);
		}
		if (tvName == null) {
			tvName = (TextView) rootView.findViewById(R.id.username);
		}
		if (tvVName == null) {
			tvVName = (TextView) rootView.findViewById(R.id.vname);
		}
		if (ivGear == null) {
			ivGear = (ImageView) rootView.findViewById(R.id.arrow);
		}

		if (ivPhoto != null) {
			ivPhoto.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (onPhotoClickListener != null) {
						onPhotoClickListener.onClick(v);
					}
				}
			});
		}

		if (tvName != null) {
			tvName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onUserNameClickListener != null) {
						onUserNameClickListener.onClick(v);
					}
				}
			});
		}

		// The arrow forwards to the same listener as the name, so tapping either runs one handler.
		if (ivGear != null) {
			ivGear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onUserNameClickListener != null) {
						onUserNameClickListener.onClick(v);
					}
				}
			});
		}

		return true;
	}

	public void fillName(String vName) {
		if (tvVName != null) {
			tvVName.setText(vName);
		}
	}

	public void fillFields(String name, String phoneNumber) {
		if (ivPhoto != null) {
			Bitmap defaultImage = BitmapUtil.getDefaultProfilePicture();
			if (defaultImage != null) {
				// The corner radius is 10 dp, converted to pixels with this view's display
				// metrics.
				defaultImage = BitmapUtil.getRoundedCornerBitmap(defaultImage, rootView.getContext(), 10);
				ivPhoto.setImageBitmap(defaultImage);
			} else {
				ivPhoto.setImageResource(R.drawable.placeholder_male_l);
			}
		}

		if (tvName != null) {
			tvName.setText(name);
		}

		if (tvVName != null) {
			tvVName.setText(phoneNumber);
		}
	}

	public void setUsername(String username) {
		if (tvName != null) {
			tvName.setText(username);
		}
	}

	public void setVName(String vName) {
		if (tvVName != null) {
			tvVName.setText(vName);
		}
	}

	public void fillFields(Contact contact) {

		if (contact != null) {
			Bitmap photo = contact.getLastPictureBitmap();
			if (photo != null) {
				// The photo is rounded here at its own size and again inside setPhoto after
				// scaling.
				setPhoto(BitmapUtil.getRoundedCornerBitmap(photo, ActiveFrame.getTabContext(), 10));
			} else {
				if (ivPhoto != null) {
					ivPhoto.setImageResource(R.drawable.placeholder_default_s);
				}
			}

			// Both the name and the second line are set only inside this check.
			if (tvName != null) {

				// Names over 19 characters become the first initial, ". " and the last name cut to
				// 16 characters, so the result is at most 19 characters (1 + 2 + 16). An empty
				// first name makes substring throw.
				if (contact.getFullName().length() > 19) { // display as first initial and last name
					if (contact.getLastName().length() > 16) {
						tvName.setText(contact.getFirstName().substring(0, 1) + ". " + contact.getLastName().substring(0, 16));
					} else {
						tvName.setText(contact.getFirstName().substring(0, 1) + ". " + contact.getLastName());
					}
				} else {
					tvName.setText(StringUtil.removeVN(contact.getFullName()));
				}

				// set VName
				if (contact.getVname().equals(VPHOContactManager.getInstance().getOwnerVName())) {
					// The owner's own entry shows the mobile number, or the VName when the number
					// is empty.
					tvVName.setText(contact.getMobilePhone().length() > 0 ? StringUtil.removeVN(contact.getMobilePhone()) : StringUtil.removeVN(contact.getVname()));
				} else if (VPHOContactManager.getInstance().checkContactExistInDatabase(contact.getVname())) { // Contact exists
					// A stored symmetric contact gets the same number-or-VName text; flags 1 and 2
					// show the waiting text, and any other flag shows not available.
					if (contact.isRegularSymmetric()) {
						tvVName.setText(contact.getMobilePhone().length() > 0 ? StringUtil.removeVN(contact.getMobilePhone()) : StringUtil.removeVN(contact.getVname()));
					} else if (contact.getFlags() == 1 || contact.getFlags() == 2) {
						tvVName.setText(rootView.getResources().getString(R.string.contact_waiting));
					} else {
						tvVName.setText(rootView.getResources().getString(R.string.not_available));
					}

				} else {
					// A contact not in the database shows the waiting text.
					tvVName.setText(rootView.getResources().getString(R.string.contact_waiting));
				}
			}
		}
	}

	protected void setPhoto(Bitmap bitmap) {

		if (ivPhoto != null) {
			// The large placeholder is decoded only for its height, which sets the square target
			// size. It is also what is shown when bitmap is null or scaling fails.
			Bitmap photo = BitmapUtil.decodeResource(parentView.getResources(), R.drawable.placeholder_default_l);
			int photoSize = photo.getHeight();
			try {
				if (bitmap != null) {
					// Aspect ratio is not kept: a 400x300 photo with a 120-pixel placeholder
					// becomes 120x120.
					photo = Bitmap.createScaledBitmap(bitmap, photoSize, photoSize, true);
					photo = BitmapUtil.getRoundedCornerBitmap(photo, photoSize, photoSize, ActiveFrame.getTabContext(), 10);
				}
			} catch (Exception e) {

			}

			ivPhoto.setImageBitmap(photo);
		}
	}

}
