/*
 * Scans incoming SMS messages for a registration PIN using StringUtil.checkSmsContent and keeps
 * the first PIN found in each broadcast. Unless the registration screen is open, it also saves
 * that PIN to the login shared preferences. Code holding this receiver instance can poll
 * isReceived and getMessage after a broadcast to read the result.
 */
package com.altetia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.ui.registration.LogInPack;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

public class SMSReceiver extends BroadcastReceiver {
    public static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Survives across broadcasts, so getMessage returns the most recent PIN found even after a
     * later broadcast finds none.
     */
    private String lastPin = "";
    private boolean isReceived = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Reset on every broadcast, while lastPin keeps the last PIN found.
            isReceived = false;
            Bundle bundle = intent.getExtras();
            Log.d("VPHO:SMSReceiver", "onReceive:" + context.getPackageName() + " intent:" + intent.toString());

            if (null != bundle) {
                // The bundle holds one byte array per message part; if the key is missing, the
                // resulting exception is caught below and nothing is recorded.
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    String pin = StringUtil.checkSmsContent(msgs[i].getMessageBody().toString());
                    // A message without a PIN yields empty text, so the first non-empty result
                    // wins and the break skips any remaining parts.
                    if(pin.length() > 0){
                        lastPin = pin;
                        isReceived = true;
                        // While the registration screen is open, the PIN is kept only in lastPin and
                        // not written to preferences.
                        if(!LogInPack.isRegistrationOpened){
                            VPHOConfigManager.setConfig(context, VPHOConstant.VPHO_REGISTRATION_PIN, lastPin, VPHOConstant.VPHO_LOGIN_SHARED_PREFERENCES);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad PDU, is only printed, and isReceived stays false unless a
            // PIN was already found in this broadcast.
            e.printStackTrace();
        }
    }

    public String getMessage(){
        return lastPin;
    }

    public boolean isReceived(){
        return isReceived;
    }
}
