/*
 * Hosts the dialpad screen as a child activity inside an activity container and exposes it through
 * a static reference, so other code can swap its child screens or ask it to pick a phone number.
 * The first instance created records itself and its string form in static fields. The static entry
 * points do nothing until that happens, and onDestroy clears the reference only when the destroyed
 * instance is the recorded one. Picking a number goes from selectPhoneNumber to selectPhone, then
 * to the system content picker, then to onActivityResult, which reads the chosen row and hands its
 * id and number to the registered listener.
 */
package com.altetia.ui.call;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.altetia.ui.misc.ActivityPack;
import com.altetia.util.Log;

public class DialpadPack extends ActivityPack
{
    /**
     * Instance that the static calls route to; set by the first onCreate and kept until that same
     * instance is destroyed.
     */
    private static DialpadPack sMySelf = null;
    /**
     * String form of the recorded instance, compared in onDestroy to tell whether the instance
     * being destroyed is the one held in sMySelf.
     */
    private static String sMySelfName = "";
    
    private static final String DEFAULT_LABLE = "Dialpad";
    private static final Class<?> DEFAULT_CLASS = DialpadActivity.class;
    
    protected OnPhoneNumberSelectListener onPhoneNumberSelectListener = null;
    
    /**
     * Request code matched in onActivityResult to recognise the phone picker's reply.
     */
    protected static final int PICK_CONTENT = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        // Only the first created instance claims the static slot; later instances still show the
        // dialpad but cannot be reached through the static methods.
        if (sMySelf == null) {
            sMySelf = this;
            sMySelfName = "" + sMySelf;
        }
        this.startChildActivity(DEFAULT_LABLE, new Intent(this, DEFAULT_CLASS));
    }
    
    private static DialpadPack getMe() {
        if (sMySelf == null) {
            sMySelf = new DialpadPack();
            sMySelfName = "" + sMySelf;
        }
        
        return sMySelf;
    }
    
    public OnPhoneNumberSelectListener getOnPhoneNumberSelectListener()
    {
        return onPhoneNumberSelectListener;
    }
    
    public void setOnPhoneNumberSelectListener(OnPhoneNumberSelectListener onPhoneNumberSelectListener)
    {
        this.onPhoneNumberSelectListener = onPhoneNumberSelectListener;
    }
    
    public static void changeActivity(String lable, Intent activity) {
        if (sMySelf != null) sMySelf.startChildActivity(lable, activity);
    }
    
    public static void clearStaticMembers() {
        if (sMySelf != null) {
            Log.d(ActivityPack.LOG_TAG, "clearStaticMembers() of " + sMySelf);
            sMySelf = null;
        }
    }
    
    public static void selectPhoneNumber() {
        if (sMySelf != null) sMySelf.selectPhone();
    }
    
    protected void selectPhone() {
        Intent phoneIntent = new Intent(Intent.ACTION_GET_CONTENT);
        phoneIntent.setType(Phone.CONTENT_ITEM_TYPE);
        startActivityForResult(phoneIntent, PICK_CONTENT);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(LOG_TAG, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == PICK_CONTENT && data != null) {
            final Uri uriContact = data.getData();
            
            if (uriContact != null) {
                Cursor c = null;
                try {
                    // Only the row id and number are requested, so columns 0 and 1 below map to
                    // them in that order.
                    c = getContentResolver().query(uriContact, new String[] {
                            Phone._ID, Phone.NUMBER
                    }, null, null, null);
                    
                    // Only the first row is used; an empty cursor or an unset listener means the
                    // selection goes nowhere.
                    if (c != null && c.moveToFirst()) {
                        
                        final int id = c.getInt(0);
                        final String phone = c.getString(1);
                        if (onPhoneNumberSelectListener != null) {
                            onPhoneNumberSelectListener.onSelect(id, phone);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                
            }
            
        }
    }
    
    public static void startDefaultActivity() {
        Log.d("VPHO:CallPack", "startDefaultActivity CallPack");
        // Without a recorded instance nothing is started. Otherwise it falls back in order:
        // setFirstActivity, then startChildActivityAtFirst, then a plain startChildActivity,
        // stopping at the first of the first two that returns true.
        if (sMySelf == null) return;
        if (!getMe().setFirstActivity()) {
            if (!getMe().startChildActivityAtFirst("DEFAULT_CALL", new Intent(getMe(), DEFAULT_CLASS))) {
                getMe().startChildActivity("DEFAULT_CALL", new Intent(getMe(), DEFAULT_CLASS));
            }
        } else {
            Log.d("VPHO:CallPack", "getMe().setFirstActivity() ");
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Comparing string forms keeps a destroyed secondary instance from clearing the static
        // reference that still points at the live one.
        if (sMySelfName.equals("" + this)) {
            clearStaticMembers();
        }
    }
    
    /**
     * Receives the contact row id and phone number read from the entry chosen in the picker.
     */
    public interface OnPhoneNumberSelectListener
    {
        public void onSelect(int contactId, String phoneNumber);
    }
}
