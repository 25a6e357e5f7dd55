/*
 * Builds a dialog from a custom layout with an optional title row and divider, a description, up
 * to three action buttons and a close button chosen by screen density. Both constructors inflate
 * the same layout and cache its views, which the public setters then fill and reveal.
 * setCancelable ties back-key and outside-touch cancelling together and picks the close button.
 * Each button setter adds one to buttonCount, which the private width routine divides the display
 * width by.
 */
package com.altetia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altetia.R;

public class VPHODialog extends Dialog {
	private TextView tvTitle = null;
	private TextView tvDesc = null;
	private LinearLayout llTitle = null;
	private LinearLayout llButton = null;
	private ImageView divider = null;
	private Button btnPositive = null;
	private Button btnNeutral = null;
	private Button btnNegative = null;
	private Button btnClose = null;
	private Button btnCloseAlt = null;
	
	private int buttonCount = 0;
	
	public final static int BUTTON_POSITIVE = 0;
	public final static int BUTTON_NEGATIVE = 1;
	public final static int BUTTON_NEUTRAL = 2;
	
	public VPHODialog(Context context) {
		super(context);
		
		// The feature has to be requested before setContentView, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.custom_dialog);
        
		this.tvTitle = (TextView) this.findViewById(R.id.title_text);
		this.llTitle = (LinearLayout) this.findViewById(R.id.title);
		this.tvDesc = (TextView) this.findViewById(R.id.desc_text);
		this.btnPositive = (Button) this.findViewById(R.id.positive_button);
		this.btnNeutral = (Button) this.findViewById(R.id.neutral_button);
		this.btnNegative = (Button) this.findViewById(R.id.negative_button);
		this.llButton = (LinearLayout) this.findViewById(R.id.buttons);
		this.btnClose = (Button) this.findViewById(R.id.closebutton);
		this.btnCloseAlt = (Button) this.findViewById(R.id.closebuttonalt);
		this.divider = (ImageView) this.findViewById(R.id.divider);
	}
	
	public VPHODialog(Context context, int theme) {
		super(context, theme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.custom_dialog);
        
		this.tvTitle = (TextView) this.findViewById(R.id.title_text);
		this.llTitle = (LinearLayout) this.findViewById(R.id.title);
		this.tvDesc = (TextView) this.findViewById(R.id.desc_text);
		this.btnPositive = (Button) this.findViewById(R.id.positive_button);
		this.btnNeutral = (Button) this.findViewById(R.id.neutral_button);
		this.btnNegative = (Button) this.findViewById(R.id.negative_button);
		this.llButton = (LinearLayout) this.findViewById(R.id.buttons);
		this.btnClose = (Button) this.findViewById(R.id.closebutton);
		this.btnCloseAlt = (Button) this.findViewById(R.id.closebuttonalt);
		this.divider = (ImageView) this.findViewById(R.id.divider);
	}
	
	/**
	 * Uses the transparent theme and fills description and title; buttons and cancelability are
	 * left to the caller.
	 */
	public static VPHODialog createDialog(Context context, String title, String description) {
		VPHODialog dialog = new VPHODialog(context, R.style.Theme_Transparent);
		dialog.setDescription(description);
		dialog.setTitle(title);
		
		return dialog;
	}
	
	/**
	 * Besides setting the text, this reveals the title row and divider, so any call to it makes
	 * the title area visible.
	 */
	public void setTitle(String value) {
		this.llTitle.setVisibility(View.VISIBLE);
		this.tvTitle.setText(value);
		this.divider.setVisibility(View.VISIBLE);
	}
	
	public void setDescription(String value) {
		this.tvDesc.setText(value);
	}
	
	/**
	 * One flag drives both back-key cancelling and cancelling on a touch outside the window. When
	 * true, low and medium density show btnCloseAlt, high up to extra-extra-high show btnClose;
	 * the other one is hidden and the shown one dismisses the dialog. A density matching no case,
	 * such as one above DENSITY_XXHIGH, changes neither button, and false hides both.
	 */
	@Override
	public void setCancelable(boolean status) {
		super.setCancelable(status);
		super.setCanceledOnTouchOutside(status);

		if (status) {
			DisplayMetrics mDisplayMetricsData = new DisplayMetrics();
			this.getWindow().getWindowManager().getDefaultDisplay()
					.getMetrics(mDisplayMetricsData);
			switch (mDisplayMetricsData.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
			case DisplayMetrics.DENSITY_MEDIUM:
				btnCloseAlt.setVisibility(View.VISIBLE);
				btnCloseAlt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				btnClose.setVisibility(View.GONE);
				break;
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				btnClose.setVisibility(View.VISIBLE);
				btnClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
				btnCloseAlt.setVisibility(View.GONE);
				break;
			}
		} else {
			btnClose.setVisibility(View.GONE);
			btnCloseAlt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each button setter shows the shared button bar and its own button, sets the label from a
	 * string resource and attaches the caller's listener, which does not dismiss the dialog unless
	 * it calls dismiss itself.
	 */
	public void setPositiveButton(int resid, View.OnClickListener listener) {
		buttonCount++;
		this.llButton.setVisibility(View.VISIBLE);
		this.btnPositive.setVisibility(View.VISIBLE);
		this.btnPositive.setText(resid);
		this.btnPositive.setOnClickListener(listener);
	}
	
	public void setNegativeButton(int resid, View.OnClickListener listener) {
		buttonCount++;
		this.llButton.setVisibility(View.VISIBLE);
		this.btnNegative.setVisibility(View.VISIBLE);
		this.btnNegative.setText(resid);
		this.btnNegative.setOnClickListener(listener);
	}
	
	public void setNeutralButton(int resid, View.OnClickListener listener) {
		buttonCount++;
		this.llButton.setVisibility(View.VISIBLE);
		this.btnNeutral.setVisibility(View.VISIBLE);
		this.btnNeutral.setText(resid);
		this.btnNeutral.setOnClickListener(listener);
	}
	
	/**
	 * Divides the current display width by buttonCount and subtracts 58 for three buttons or 52
	 * for two. On a 720-pixel display, three buttons each get 720/3 - 58 = 182, two get 720/2 - 52
	 * = 308, and one gets the full 720. A count of zero or above three leaves the widths
	 * unchanged.
	 */
	private void setButtonWidth() {
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		final int width = wm.getDefaultDisplay().getWidth();
		if(buttonCount == 3) {
			this.btnPositive.setWidth((width/buttonCount) - 58);	
			this.btnNeutral.setWidth((width/buttonCount) - 58);	
			this.btnNegative.setWidth((width/buttonCount) - 58);	
		} else if (buttonCount == 2) {
			this.btnPositive.setWidth((width/buttonCount) - 52);	
			this.btnNeutral.setWidth((width/buttonCount) - 52);	
			this.btnNegative.setWidth((width/buttonCount) - 52);	
		} else if (buttonCount == 1) {
			this.btnPositive.setWidth((width/buttonCount));	
			this.btnNeutral.setWidth((width/buttonCount));	
			this.btnNegative.setWidth((width/buttonCount));	
		}
	}
	
	/**
	 * Maps the BUTTON_* constants to the cached buttons; any other id yields null, and a button is
	 * returned even if its setter was never called.
	 */
	public Button getButton(int id) {
		Button btn = null;
		
		switch(id) {
		case BUTTON_POSITIVE:
			btn = this.btnPositive;
			break;
		case BUTTON_NEGATIVE:
			btn = this.btnNegative;
			break;
		case BUTTON_NEUTRAL:
			btn = this.btnNeutral;
			break;
        default:
        	btn = null;
        	break;
		}
		
		return btn;
	}
}
