/*
 * Hosts the history tab's child-activity stack, with the call history list as its root, and
 * exposes static methods that other screens call to push or reset children. Static calls go
 * through getMe, which returns the instance registered by the first onCreate and otherwise
 * constructs one directly.
 */
package com.altetia.ui.history;

import android.content.Intent;
import android.os.Bundle;

import com.altetia.ui.misc.ActivityPack;
import com.altetia.util.Log;

public class HistoryPack extends ActivityPack {

	private static final String LOG_TAG = "VPHO:HistoryPack";

	/**
	 * Labels that also serve as LocalActivityManager ids for the child stack.
	 */
	public class Actions {

		public static final String SHOW_DEFAULT = "DEFAULT_HISTORY";
		public static final String SHOW_DETAILS = "SHOW_HISTORY_DESCRIPTION";
	}

	private static HistoryPack sMySelf = null;
	private static String sMySelfName = "";

	public static final Class<?> SHOW_DEFAULT_CLASS = CallHistoryListActivity.class;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (sMySelf == null) {

			sMySelf = this;
			sMySelfName = "" + sMySelf;
		}

		final Intent intent = new Intent(this, SHOW_DEFAULT_CLASS);

		startChildActivity(Actions.SHOW_DEFAULT, intent);
	}

	private static HistoryPack getMe() {

		if (sMySelf == null) {

			sMySelf = new HistoryPack();
			sMySelfName = "" + sMySelf;
		}

		return sMySelf;
	}

	/**
	 * Trims the stack to its root when one exists; if the stack is empty it clears the list and
	 * starts the default list, starting it directly only when the id list is null.
	 */
	public static void startDefaultActivity() {

		if (!getMe().setFirstActivity()) {

			if (!getMe().startChildActivityAtFirst(Actions.SHOW_DEFAULT, new Intent(getMe(), SHOW_DEFAULT_CLASS))) {

				getMe().startChildActivity(Actions.SHOW_DEFAULT, new Intent(getMe(), SHOW_DEFAULT_CLASS));
			}
		}
	}

	public static void changeActivity(String lable, Intent activity) {

		getMe().startChildActivity(lable, activity);
	}

	/**
	 * With nextAfterDefault, the stack is first reset to the list, so the pushed screen sits right
	 * above it.
	 */
	public static void changeActivity(String lable, Intent activity, boolean nextAfterDefault) {

		if (nextAfterDefault) {
			startDefaultActivity();
		}

		getMe().startChildActivity(lable, activity);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy()");

		// sMySelfName keeps the registered instance's string form, so the statics are cleared only
		// when that same instance is destroyed.
		if (sMySelfName.equals("" + this)) {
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
