/*
 * Lets the owner edit the state and city of their profile. applyWidgets shows the owner's full
 * name and prefills both fields from the owner profile. Every onStop then sends the current text
 * of both fields to the server through VPHOContactManager, whether it changed or not.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.R;
import com.altetia.manager.VPHOContactManager;

public class ProfileChangeAddressActivity extends Activity {

	private final static String LOG_TAG = "VPHO:ProfileChangeAddressActivity";

	private EditText etState = null;
	private EditText etCity = null;
	private TextView tvUserName = null;

	// ////////////////////
	// / Based Methods ///
	// //////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_address);

		applyWidgets();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	// //////////////////
	// / Common Methods ///
	// ////////////////////

	private void applyWidgets() {
		tvUserName = (TextView) findViewById(R.id.titleName);
		etState = (EditText) findViewById(R.id.state);
		etCity = (EditText) findViewById(R.id.city);
		tvUserName.setText(VPHOContactManager.getInstance().getOwnerFullName());
		String value = VPHOContactManager.getInstance().getOwnerProfile().getState();
		// An empty stored value leaves the field as the layout set it.
		if (etState != null && !TextUtils.isEmpty(value))
			etState.setText(value);
		value = VPHOContactManager.getInstance().getOwnerProfile().getCity();
		if (etCity != null && !TextUtils.isEmpty(value))
			etCity.setText(value);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving happens on each stop rather than on a button press, so leaving the screen commits
		// the edits. A field that was emptied is sent as an empty string.
		updateCityAndState();
		EasyTracker.getInstance().activityStop(this);
	}

	private void updateCityAndState() {
		ContentValues updateProfile = new ContentValues();
		updateProfile.put("state", etState.getText().toString());
		updateProfile.put("city", etCity.getText().toString());
		VPHOContactManager.getInstance().updateOwnerProfileToServer(updateProfile);
	}
}
