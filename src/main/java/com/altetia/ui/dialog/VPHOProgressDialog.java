/*
 * Shows a title-less progress layout whose only cached view is the message text that setMessage
 * replaces. setCancelable keeps back-key cancelling and outside-touch cancelling in step, and it
 * toggles no close button.
 */
package com.altetia.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.altetia.R;

public class VPHOProgressDialog extends Dialog {
	private TextView tvTitle = null;
	
	public VPHOProgressDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.progress_dialog);
        
		this.tvTitle = (TextView) this.findViewById(R.id.progressText);
	}
	
	public VPHOProgressDialog(Context context, int theme) {
		super(context, theme);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.progress_dialog);
        
		this.tvTitle = (TextView) this.findViewById(R.id.progressText);
	}
	
	public void setMessage(String value) {
		this.tvTitle.setText(value);
	}
	
	@Override
	public void setCancelable(boolean status) {
		super.setCancelable(status);
		super.setCanceledOnTouchOutside(status);
	}
}
