/*
 * Shows a dialog whose body is a ListView fed by a CustomDialogInfoAdapter, under an optional
 * emoji-capable title, with the same density-chosen close button as VPHODialog. Both constructors
 * inflate one layout and cache its views. Callers then attach rows with setListEntries and react
 * to taps through setOnItemClickListener.
 */
package com.altetia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.widget.EmoticonTextView;

public class VPHOListDialog extends Dialog {
	private EmoticonTextView tvTitle = null;
	private ListView lvDesc = null;
	private LinearLayout llTitle = null;
	private LinearLayout llButton = null;
	private Button btnClose = null;
	private Button btnCloseAlt = null;
	
	private int buttonCount = 0;
	
	public VPHOListDialog(Context context, int theme) {
		super(context, theme);
		
		// Requested before setContentView, as Android refuses window features once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.custom_list_dialog);
        
		this.tvTitle = (EmoticonTextView) this.findViewById(R.id.title_text);
		this.llTitle = (LinearLayout) this.findViewById(R.id.title);
		this.lvDesc = (ListView) this.findViewById(R.id.custom_dialog_list);
		this.llButton = (LinearLayout) this.findViewById(R.id.buttons);
		this.btnClose = (Button) this.findViewById(R.id.closebutton);
		this.btnCloseAlt = (Button) this.findViewById(R.id.closebuttonalt);
	}
	
	public VPHOListDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.custom_list_dialog);
        
		this.tvTitle = (EmoticonTextView) this.findViewById(R.id.title_text);
		this.llTitle = (LinearLayout) this.findViewById(R.id.title);
		this.lvDesc = (ListView) this.findViewById(R.id.custom_dialog_list);
		this.llButton = (LinearLayout) this.findViewById(R.id.buttons);
		this.btnClose = (Button) this.findViewById(R.id.closebutton);
		this.btnCloseAlt = (Button) this.findViewById(R.id.closebuttonalt);
	}
	
	public void setTitle(String value) {
		// Calling this is what makes the title row visible.
		this.llTitle.setVisibility(View.VISIBLE);
		this.tvTitle.setEmojiText(value, 0.75);
	}
	
	/**
	 * The adapter replaces any previous one, so entries are swapped as a whole rather than
	 * appended.
	 */
	public void setListEntries(CustomDialogInfoAdapter adapter) {
		this.lvDesc.setAdapter(adapter);
	}
	
	/**
	 * The listener only receives row taps; it does not close the dialog by itself.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		if(lvDesc != null) {
			lvDesc.setOnItemClickListener(listener);
		}
	}
	
	/**
	 * Same rule as VPHODialog: the flag sets both back-key and outside-touch cancelling. When
	 * true, low or medium density shows btnCloseAlt and high through extra-extra-high shows
	 * btnClose, each wired to dismiss. Other densities leave both buttons untouched, and false
	 * hides both.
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
}
