/*
 * On the boot-completed broadcast, sets NativeLib.isStartFromBoot and then starts the service by
 * its action string, so that the service's onCreate runs the automatic login once; other actions
 * are only logged.
 */
package com.altetia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altetia.NativeLib;
import com.altetia.util.Log;

public class BootUpReceiver extends BroadcastReceiver{
	private static final String LOG_TAG = "VPHO:Service";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "VPHO onReceive()");
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			Intent i = new Intent();
			i.setAction("com.altetia.VPHOService");
			// The flag must be set before startService, because onCreate reads it and then clears
			// it.
			NativeLib.isStartFromBoot = true;
			context.startService(i);
			Log.i(LOG_TAG, "VPHO onReceive((intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))");
		}		
	}

}
