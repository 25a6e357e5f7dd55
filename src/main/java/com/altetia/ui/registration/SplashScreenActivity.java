/*
 * First-run screen with two click targets that share one listener. Continue starts registration
 * step one and finishes this screen. The privacy text opens the privacy page in whichever app
 * handles an ACTION_VIEW intent and leaves this screen in place.
 */
package com.altetia.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.altetia.R;

/**
 * First-run screen shown before registration. Continue opens registration step one; the privacy
 * text opens the privacy page.
 */
public class SplashScreenActivity extends Activity implements View.OnClickListener {

	private Button btnContinue = null;
	private TextView tvPrivacy = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		btnContinue = (Button) findViewById(R.id.button_continue);
		btnContinue.setOnClickListener(this);

		tvPrivacy = (TextView) findViewById(R.id.text_privacy);
		tvPrivacy.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_continue) {
			startActivity(new Intent(SplashScreenActivity.this, RegistrationStepOneActivity.class));
			// Finishing removes the splash from the back stack, so Back from registration does not
			// return to it.
			finish();
		} else if (v.getId() == R.id.text_privacy) {
			String url = "http://mobile.app-company.example/privacy.html";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
