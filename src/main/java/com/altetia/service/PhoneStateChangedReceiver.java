/*
 * Watches telephony state broadcasts and keeps in-app calls out of the way of cellular calls. When
 * the phone rings, every call from VPHOCallManager.getPCalls is put on hold; on return to idle,
 * the calls the native side reports as held are resumed. A static flag records whether the phone
 * is ringing or busy, and isPhoneBusy exposes it. VPHOService registers an instance in onCreate.
 */
package com.altetia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.altetia.NativeLib;
import com.altetia.manager.VPHOCallManager;
import com.altetia.util.Log;

public class PhoneStateChangedReceiver extends BroadcastReceiver{	
	private static final String LOG_TAG = "VPHO:PhoneStateChangedReciever";
    private static boolean isPhoneBusy = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){								
				String newPhoneState = null;
				if(intent.hasExtra(TelephonyManager.EXTRA_STATE)){
					newPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				}
				
				// A broadcast without EXTRA_STATE is ignored and leaves isPhoneBusy unchanged.
				if(newPhoneState == null){
					
				}else if(newPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
					if(VPHOCallManager.getActiveCallSet() != null){
						setHold(false);
					}
					isPhoneBusy = false;
				}else if(newPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
					Log.d(LOG_TAG, "PhoneStateChangedReciever: " + newPhoneState);
				}else if(newPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
					if(VPHOCallManager.getActiveCallSet() != null){
						setHold(true);
					}
					isPhoneBusy = true;
				}
			}
		}
	}
	
	public static boolean isPhoneBusy(){
		return isPhoneBusy;
	}
	
	private void setHold(boolean value){
		if(VPHOCallManager.getActiveCallSet() != null){
			int[] pcalls = VPHOCallManager.getPCalls();
			if(value){
				for(int k=0;k<pcalls.length;k++){
					NativeLib.svpHoldCall(pcalls[k]);
				}
			}else{
				for(int k=0;k<pcalls.length;k++){
					// A result above zero means held; only those calls are resumed.
					if((NativeLib.svpIsHeldCall(pcalls[k]) > 0)){
						NativeLib.svpResumeCall(pcalls[k]);
					}
				}
			}
		}		
	}
}
