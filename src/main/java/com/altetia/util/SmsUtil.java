/*
 * Opens an SMS composer through a chooser, prefilled with recipients and a body. doTellFriendBySMS
 * builds an invitation from resources for one recipient and hands it to sendSMS.
 */
package com.altetia.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.altetia.R;

public class SmsUtil {
    
    public static void sendSMS(Context context, String label, String[] destList, String body) {

        Intent share = new Intent(Intent.ACTION_VIEW);

        if (destList != null) {
            // Recipients are joined with ';' into the single "address" extra, which is omitted
            // when the joined text is empty.
            String allNumbers = VPHOUtil.arrayToString(destList, ";");
            if (!TextUtils.isEmpty(allNumbers)) {
                share.putExtra("address", allNumbers);
            }
        }

        share.putExtra("sms_body", body);

        // This type targets messaging apps that read the "address" and "sms_body" extras.
        share.setType("vnd.android-dir/mms-sms");

        context.startActivity(Intent.createChooser(share, label));
    }
    
    public static void doTellFriendBySMS(Resources rc, String dest, String myFullName, Context context) {
        String label = rc.getString(R.string.tellfriend_title);
        String body = rc.getString(R.string.tellfriend_sms);
        // tellfriend_sms is a format string whose placeholder receives the sender's name.
        body = String.format(body, myFullName);
        String[] destList = new String[] {dest};
        
        SmsUtil.sendSMS(context, label, destList, body);
    }

}
