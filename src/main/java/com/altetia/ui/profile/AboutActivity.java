/*
 * Shows an about screen with a fixed version label and three buttons, with the activity itself as
 * the one click listener for all of them. onClick picks the action by view id: support opens an
 * address from string resources in an in-app web view through ProfilePack, while rate and privacy
 * hand a URL to whatever app handles ACTION_VIEW. Analytics tracking starts in onStart and stops
 * in onStop.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.R;
import com.altetia.constant.VPHOConstant;
import com.altetia.ui.misc.GenericWebViewActivity;

public class AboutActivity extends Activity implements View.OnClickListener {

	private Button btnSend = null;
	private Button btnRate = null;
	private Button btnPrivacy = null;

	private TextView tvVersionNumber = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		setupWidgets();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	private void setupWidgets() {
		tvVersionNumber = (TextView) findViewById(R.id.version_number);
		tvVersionNumber.setText("Version 1.8.2-1950");

		this.btnSend = (Button) this.findViewById(R.id.about_sendemail);
		this.btnSend.setOnClickListener(this);

		this.btnRate = (Button) this.findViewById(R.id.about_rateit);
		this.btnRate.setOnClickListener(this);

		this.btnPrivacy = (Button) this.findViewById(R.id.about_privacy);
		this.btnPrivacy.setOnClickListener(this);
	}

	private void doOpenSupport() {
		String url = getApplicationContext().getResources().getString(
				R.string.VPHOEmail);
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		Intent vphoSupportActivity = new Intent(getParent(),
				GenericWebViewActivity.class);
		vphoSupportActivity.putExtra("EXTRA_WEBVIEW_URL", url);
		ProfilePack
				.changeActivity("SHOW_HELP_ACTIVITY", vphoSupportActivity);
	}

	@Override
	public void onClick(View v) {

		// Clicks from any view other than these three ids are ignored.
		if (v.getId() == R.id.about_sendemail) {
			doOpenSupport();
		} else if (v.getId() == R.id.about_rateit) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(VPHOConstant.VPHO_GOOGLE_PLAY_URL)));
		} else if (v.getId() == R.id.about_privacy) {
			String url = "http://mobile.app-company.example/privacy.html";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

}
