/*
 * Keeps one static CallPack instance that other screens use to swap the child activities shown in
 * the call tab. The first onCreate stores itself and its string form, then opens the default call
 * screen as a child. The static startDefaultActivity and changeActivity methods do nothing until
 * that instance exists. onDestroy clears the stored instance only when the destroyed object's
 * string form matches the stored one, so other instances do not wipe it.
 */
package com.altetia.ui.call;

import android.content.Intent;
import android.os.Bundle;

import com.altetia.ui.misc.ActivityPack;
import com.altetia.util.Log;

public class CallPack extends ActivityPack {
	private static final String LOG_TAG = "VPHO:CallPack";
	/**
	 * The shared instance the static methods act on; it is set by the first onCreate and cleared
	 * by clearStaticMembers.
	 */
	private static CallPack sMySelf = null;
	private static String sMySelfName = "";
	
	public static final String VOICE_CALL = "VoiceCall";
	
	public static final Class<?> SHOW_VOICE_CALL_CLASS = VoiceCallActivity.class;
	public static final Class<?> SHOW_VIDEO_CALL_CLASS = VideoCallActivity.class;
	public static final Class<?> SHOW_ADD_CONTACT_VOICE_CLASS = VoiceCallAddContactActivity.class;
	public static final Class<?> SHOW_DEFAULT_CLASS = CallActivity.class;

	public class Actions {
		public static final String SHOW_DEFAULT="DEFAULT_CALL";
		public static final String SHOW_VOICE_CALL="SHOW_VOICE_CALL";
		public static final String SHOW_VIDEO_CALL="SHOW_VIDEO_CALL";
		public static final String SHOW_ADD_CONTACT_VOICE="SHOW_ADD_CONTACT_VOICE";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(sMySelf == null) {
			sMySelf = this;
			sMySelfName = ""+sMySelf;
		}
		
		Intent intent = new Intent(this, SHOW_DEFAULT_CLASS);
		Log.d(LOG_TAG, "onCreate CallPack");
		startChildActivity(Actions.SHOW_DEFAULT, intent);
	}
	/**
	 * Builds a bare CallPack when none is stored. The public static callers return early when
	 * sMySelf is null, so from them this always yields the stored instance.
	 */
	private static CallPack getMe() {
		if(sMySelf == null) {
			sMySelf = new CallPack();
			sMySelfName = ""+sMySelf;			
		}
		return sMySelf;
	}
	
	public static void startDefaultActivity() {
		Log.d(LOG_TAG, "startDefaultActivity CallPack");
		if (sMySelf == null) {
			return;
		}
		// setFirstActivity and startChildActivityAtFirst come from ActivityPack. When both return
		// false, the default screen is pushed as a new child.
		if (!getMe().setFirstActivity()) {
			if (!getMe().startChildActivityAtFirst(Actions.SHOW_DEFAULT, new Intent(getMe(), SHOW_DEFAULT_CLASS))) {
				getMe().startChildActivity(Actions.SHOW_DEFAULT, new Intent(getMe(), SHOW_DEFAULT_CLASS));
			}
		}
		else
		{
			Log.d(LOG_TAG, "getMe().setFirstActivity() ");
		}
	}

	public static void changeActivity(String lable, Intent activity) {
		if (sMySelf == null) {
			return;
		}
		getMe().startChildActivity(lable, activity);
	}
	public static void changeActivity(String lable, Intent activity, boolean nextAfterDefault) {
		if (sMySelf == null) {
			return;
		}
		// With the flag set, startDefaultActivity runs first and the given intent is then started
		// as a child.
		if(nextAfterDefault)
			startDefaultActivity();
		getMe().startChildActivity(lable, activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy()");
		// String forms are compared to tell whether this object is the one stored by onCreate or
		// getMe.
		if(sMySelfName.equals(""+this)) {
			clearStaticMembers();
		}
		
	}
	public static void clearStaticMembers() {
		if (sMySelf != null) {
			Log.d(ActivityPack.LOG_TAG, "clearStaticMembers() of " + sMySelf);
			sMySelf = null;
		}
	}
	
}
