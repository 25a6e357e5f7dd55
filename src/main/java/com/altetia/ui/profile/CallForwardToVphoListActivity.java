/*
 * Lets the user pick one authorized contact from a list. setupWidgets loads the contacts once in
 * onCreate and binds them to a ContactAdapter. Keyboard selection and taps both mark a row in the
 * adapter, and a tap then runs doChooseContact, which writes the picked VName to configuration
 * under the key from getResultKey and finishes. A subclass changes only that key, so the same
 * screen serves another picker. Analytics tracking follows onStart and onStop.
 */
package com.altetia.ui.profile;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.R;
import com.altetia.adapter.ContactAdapter;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.Log;

import java.util.ArrayList;

/**
 * Lists authorized contacts. Picking one stores its VName under the config key
 * EXTRA_VNAME_TO_FORWARD and goes back to call forwarding, which reads the key on resume.
 */
public class CallForwardToVphoListActivity extends ListActivity {
	private static final String LOG_TAG = "VPHO:CallForwardToVpho";

	private ContactAdapter mContactAdapter = null;
	private ArrayList<Contact> mAuthorizedContactList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "CallForwardToVphoListActivity DEBUG onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.forward_to_vpho);

		setupWidgets();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		v.setSelected(true);
		// doChooseContact reads the adapter's selected position, not the view's state, so the
		// adapter has to be updated before that call.
		mContactAdapter.setSelected(position);
		doChooseContact();
	}

	private void setupWidgets() {
		mAuthorizedContactList = VPHOContactManager.getInstance().getAuthorizedContacts();

		mContactAdapter = new ContactAdapter(this, mAuthorizedContactList);

		setListAdapter(mContactAdapter);
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				mContactAdapter.setSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** The config key the picked VName is stored under. */
	protected String getResultKey() {
		return "EXTRA_VNAME_TO_FORWARD";
	}

	private void doChooseContact() {
		String vName = "";
		int selectedPos = mContactAdapter.getSelectedPosition();
		// A negative position is taken as no selection: nothing is stored and the screen stays
		// open. If the row's item is null, the empty string is stored and the screen still
		// finishes.
		if (selectedPos >= 0) {
			Contact selectedContact = mContactAdapter.getItem(selectedPos);
			if (selectedContact != null) {
				vName = selectedContact.getVname();
			}
			VPHOConfigManager.setConfigString(this, getResultKey(), vName);
			// ProfilePack.finishFromChild drops this screen and restarts the screen that opened it.
			finish();
		}
	}
}
