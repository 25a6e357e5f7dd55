/*
 * Shows the plain call screen in a title-less window, and when the screen stops it tells the
 * shared ActiveFrame, if one exists, to make its tabs visible again.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.util.Log;

public class CallActivity extends Activity {
	private static final String LOG_TAG = "VPHO:Call";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The null check means tabs are only restored while an ActiveFrame instance is present.
		if(ActiveFrame.getMe() != null)
			ActiveFrame.getMe().setTabVisibility(true);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
	}	
	
}
