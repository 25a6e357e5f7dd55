/*
 * Lists the authorized contacts and opens a chat with the one the user taps, on the chat tab. A
 * tap stores the row in the adapter and then calls doAddParticipant. doAddParticipant reads the
 * selected position back from the adapter, so the adapter's selection is the only state passed
 * between the two steps.
 */
package com.altetia.ui.chat;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.adapter.ContactAdapter;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.Log;

import java.util.ArrayList;

public class AddNewChatActivity extends ListActivity {
	private static final String LOG_TAG = "VPHO:ChatToVpho";

	private ContactAdapter mContactAdapter = null;
	private ArrayList<Contact> mAuthorizedContactList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "AddNewChatActivity DEBUG onCreate");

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
		mContactAdapter.setSelected(position);
		doAddParticipant();
	}

	private void setupWidgets() {
		mAuthorizedContactList = VPHOContactManager.getInstance().getAuthorizedContacts();

		mContactAdapter = new ContactAdapter(this, mAuthorizedContactList);

		setListAdapter(mContactAdapter);
		// Keeps the adapter's selection in step with keyboard or trackball focus. Focus alone
		// opens nothing.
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

	private void doAddParticipant() {
		String vName = "";
		int selectedPos = mContactAdapter.getSelectedPosition();
		// A negative position means nothing is selected, and the method does nothing. If the row
		// has no contact, the chat still opens with an empty name.
		if (selectedPos >= 0) {
			Contact selectedContact = mContactAdapter.getItem(selectedPos);
			if (selectedContact != null) {
				vName = selectedContact.getVname();
			}

			Intent chatIntent = new Intent(getParent(), ChattingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_VNAME", vName);
			chatIntent.putExtras(bundle);
			// Passing true makes the pack restore its default chat list first, so the chat opens
			// on top of that list.
			ChatPack.changeActivity(ChatPack.Actions.SHOW_CHATTING_ACTIVITY, chatIntent, true);

			// switch to the chat tab
			ActiveFrame.changeTab(VPHOConstant.TAB_CHATTING);
		}
	}
}
