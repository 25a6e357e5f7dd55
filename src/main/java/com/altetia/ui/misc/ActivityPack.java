/*
 * Hosts a stack of embedded child activities in one ActivityGroup, tracked by string id in
 * mActivityIdList, whose last element is the child on screen. startChildActivity pushes a child or
 * brings it forward; Back on the group, or a child finishing, pops the top and restarts the one
 * below it. setFirstActivity, backToActivity and clearActivityList trim the stack. Each switch
 * starts the child through the LocalActivityManager, plays the fade transition and makes the
 * child's decor view the group's content view.
 */
package com.altetia.ui.misc;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.altetia.R;
import com.altetia.util.Log;

import java.util.ArrayList;

public class ActivityPack extends ActivityGroup {

	public static String LOG_TAG = "VPHO:ActivityPack";

	/**
	 * Ordered ids of live children, oldest first; it must stay in step with the
	 * LocalActivityManager, because each pop destroys the child under the same id.
	 */
	protected ArrayList<String> mActivityIdList = null;

	protected static final int IDD_RECORDER = 8001;
	protected static final int IDD_SEND_FAILED = 8002;
	protected static final int IDD_SEND_FAILED_TOO_LARGE = 8003;
	
	public static final int PICK_FILE_PHOTO = 901;
	public static final int PICK_FILE_VIDEO = 902;
	public static final int PICK_FILE_AUDIO = 903;
	public static final int PICK_FILE_EXIST = 904;

	public static interface OnFileSelectListener {
		public void onSelect(int fileId, String fileName);
	}

	public ActivityPack() {
		// The field is still null when the constructor body runs, so the list is created here, and
		// the check in onCreate then finds it already set.
		super();
		if (mActivityIdList == null) {
			mActivityIdList = new ArrayList<String>();
		}
	}

	public ActivityPack(boolean singleActivityMode) {
		super(singleActivityMode);
		if (mActivityIdList == null) {
			mActivityIdList = new ArrayList<String>();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (mActivityIdList == null) {
			mActivityIdList = new ArrayList<String>();
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		Log.d(LOG_TAG, "finishFromChild");
		LocalActivityManager manager = getLocalActivityManager();

		int index = mActivityIdList.size() - 1;

		// With one child or none, finishing a child closes the whole group. Otherwise, for [A, B,
		// C], C is destroyed and removed and B is restarted with its own intent, leaving [A, B].
		if (index < 1) {
			finishGroup();
		} else {
			manager.destroyActivity(mActivityIdList.get(index), true);
			mActivityIdList.remove(index);

			index--;

			String lastId = mActivityIdList.get(index);
			Intent lastIntent;
			try {
				lastIntent = manager.getActivity(lastId).getIntent();
				Window newWindow = manager.startActivity(lastId, lastIntent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				setContentView(newWindow.getDecorView());
			} catch (Exception e) {
			}

		}
	}

	public void startChildActivity(String id, Intent intent) {
		LocalActivityManager manager = getLocalActivityManager();
		// Without a local activity manager nothing is started and only diagnostics are logged.
		if (manager == null) {
			Log.d(LOG_TAG, "Class: " + String.valueOf(getClass()));
			Log.d(LOG_TAG, "Parent: " + getParent());
			Log.d(LOG_TAG, "Intent: " + getParent().getIntent());
		} else {
			// An id already in the list is moved to the end, so the list holds no duplicates.
			Window window = manager.startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			// The id is recorded only when the manager returns a window.
			if (window != null) {
				mActivityIdList.remove(id);
				mActivityIdList.add(id);
				setContentView(window.getDecorView());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int listLen = mActivityIdList.size();

			Log.d(LOG_TAG, "ActivityPack onKeyDown =  KeyEvent.KEYCODE_BACK. Activities Len:" + listLen);

			// With more than one child, Back finishes the top child, and that finish reaches
			// finishFromChild, which pops it; registration, welcome and voice-call screens swallow
			// Back instead. With one child, false is returned without calling super, so Back is
			// left unhandled here.
			if (listLen > 1) {
				Activity tmpActivity = getLocalActivityManager().getActivity(mActivityIdList.get(listLen - 1));

				if (tmpActivity != null) {
					String activityClass = tmpActivity.getClass().getName();
					if (activityClass.contains("RegistrationStepOne") || activityClass.contains("RegistrationStepTwo")
						|| activityClass.contains("RegistrationStepThree")) {
						result = true;
					} else if (activityClass.contains("WelcomeScreen")) {
						result = true;
					} else if (activityClass.contains("VoiceCall")) {
						result = true;
					} else {
						tmpActivity.finish();
						result = true;
					}
				}
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private void finishGroup() {
		finish();
	}

	/**
	 * Returns false only when the id list is null; otherwise it empties the stack and starts the
	 * given child as the sole entry.
	 */
	public boolean startChildActivityAtFirst(String id, Intent intent) {
		if (!clearActivityList()) {
			return false;
		}
		startChildActivity(id, intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		return true;
	}

	protected boolean clearActivityList() {
		if (mActivityIdList == null) {
			return false;
		}

		if (mActivityIdList.size() == 0) {
			return true;
		}

		final LocalActivityManager manager = getLocalActivityManager();

		// Destroys children from the top down, removing each id together with its manager record;
		// an empty list returns true without touching the manager.
		for (int i = mActivityIdList.size() - 1; i >= 0; --i) {
			manager.destroyActivity(mActivityIdList.get(i), true);
			mActivityIdList.remove(i);
		}

		return true;
	}

	/**
	 * For [A, B, C], destroys C and then B, restarts A with its own intent and returns true; an
	 * empty stack returns false and changes nothing.
	 */
	protected boolean setFirstActivity() {
		if (mActivityIdList.size() >= 1) {
			final LocalActivityManager manager = getLocalActivityManager();

			for (int i = mActivityIdList.size() - 1; i > 0; --i) {
				manager.destroyActivity(mActivityIdList.get(i), true);
				mActivityIdList.remove(i);
			}

			String lastId = mActivityIdList.get(0);
			Intent lastIntent = manager.getActivity(lastId).getIntent();
			Window newWindow = manager.startActivity(lastId, lastIntent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			setContentView(newWindow.getDecorView());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pops the children above backToId: for [A, B, C, D] and B, D and C are destroyed and B is
	 * restarted. Index 0 is never destroyed, so an id absent from the list leaves only the root
	 * entry. Returns false when the stack is empty or the manager holds no activity under that id.
	 */
	public boolean backToActivity(String backToId) {
		if (mActivityIdList.size() >= 1) {
			final LocalActivityManager manager = getLocalActivityManager();
			Activity backActivity = manager.getActivity(backToId);

			if (backActivity != null) {
				for (int i = mActivityIdList.size() - 1; i > 0; --i) {
					if (mActivityIdList.get(i).equals(backToId)) {
						break;
					}

					manager.destroyActivity(mActivityIdList.get(i), true);
					mActivityIdList.remove(i);
				}

				Intent backIntent = backActivity.getIntent();
				Window newWindow = manager.startActivity(backToId, backIntent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				setContentView(newWindow.getDecorView());
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys every remaining child along with the group.
		clearActivityList();
	}
}
