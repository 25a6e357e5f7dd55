/*
 * Shows the authorized contacts in a list, records the chosen row in the adapter and, when the add
 * button is pressed, finishes with RESULT_OK and that contact's vnumber and vname. Analytics
 * tracking runs between onStart and onStop.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.R;
import com.altetia.adapter.ContactAdapter;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOContactManager;

import java.util.ArrayList;

/**
 * Lists authorized contacts and returns the selected one to the video-call screen as the result
 * (String extras EXTRA_VNUMBER and EXTRA_VNAME).
 */
public class VideoCallAddContactActivity extends ListActivity implements View.OnClickListener {
	private static final String LOG_TAG = "VPHO:VideoAddContact";

	private Button btnAddContact = null;
	private ContactAdapter mContactAdapter = null;
	private ArrayList<Contact> mContactList = null;

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Only btnAdd is registered with this listener; clicks from any other id fall through
		// without effect.
		case R.id.btnAdd: doAddParticipant(); break;
		}
	}

	private void applyWidgets() {
		btnAddContact = (Button)findViewById(R.id.btnAdd);
		btnAddContact.setOnClickListener(this);

		// Fetched once, from onCreate; contacts that change while the screen stays open are not
		// shown.
		mContactList = VPHOContactManager.getInstance().getAuthorizedContacts();

		mContactAdapter = new ContactAdapter(this, mContactList);
		setListAdapter(mContactAdapter);

		// Both key selection and list clicks record the position in the adapter.
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				mContactAdapter.setSelected(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView, and applyWidgets after it,
		// because findViewById looks up btnAdd in this layout and would give null earlier.
		setContentView(R.layout.voice_contacts);

		applyWidgets();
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
		// Flags the row view itself too, then records the position the same way key selection
		// does.
		v.setSelected(true);
		mContactAdapter.setSelected(position);
	}

	private void doAddParticipant() {
		String vNumber = "";
		String vName = "";
		int selectedPos = mContactAdapter.getSelectedPosition();
		// Nothing happens while no position is selected. Back closes the screen without a
		// result.
		if (selectedPos >= 0) {
			Contact selectedContact = mContactAdapter.getItem(selectedPos);
			// If the adapter has no contact at that position, the result still goes out, with both
			// extras as empty strings.
			if (selectedContact != null) {
				vNumber = selectedContact.getVnumber();
				vName = selectedContact.getVname();
			}
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_VNUMBER", vNumber);
			bundle.putString("EXTRA_VNAME", vName);
			resultIntent.putExtras(bundle);
			// Set before finish so the calling screen receives these extras in onActivityResult.
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}
}
