/*
 * Lists authorized contacts who are not already in an active call and lets the user select one.
 * Adding the selection passes its number and name to the voice call screen through CallPack and
 * sets VPHOCallManager.isAddParticipant. The back key returns to that screen without a selection.
 * EasyTracker is started and stopped with the activity.
 */
package com.altetia.ui.call;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.R;
import com.altetia.adapter.ContactAdapter;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;

import java.util.ArrayList;
import java.util.Set;

public class VoiceCallAddContactActivity extends ListActivity implements View.OnClickListener {
	private static final String LOG_TAG = "VPHO:VoiceAddContact";
	
	private Button btnAddContact = null;
	private ContactAdapter mContactAdapter = null;
	private ArrayList<Contact> mContactList = null;
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnAdd: doAddParticipant(); break;
		}
	}

	private void applyWidgets() {
		btnAddContact = (Button)findViewById(R.id.btnAdd);
		btnAddContact.setOnClickListener(this);
		
		mContactList = VPHOContactManager.getInstance().getAuthorizedContacts();
		//remove contacts already in an active call
		for (int i=0; i<mContactList.size(); i++) {
			Set<String> callSet = VPHOCallManager.getActiveCallSet();
			if (callSet != null) {
				if (callSet.contains(mContactList.get(i).getVname())) {
					mContactList.remove(i);
					i--;
				}
			}
		}
		
		mContactAdapter = new ContactAdapter(this, mContactList);
		setListAdapter(mContactAdapter);
        
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// Keyboard selection and taps (onListItemClick) both record the position in the
				// adapter, which doAddParticipant reads.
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
		v.setSelected(true);
		mContactAdapter.setSelected(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = true;
		// Back is consumed and returns to the voice call screen instead of closing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showVoiceCall();
		} else {
			used = super.onKeyDown(keyCode, event);
		}
		
		return used;
	}
	
	private void doAddParticipant() {
		String vNumber = "";
		String vName = "";
		int selectedPos = mContactAdapter.getSelectedPosition();
		// Nothing happens without a selection. A null contact at that position still switches
		// screens, with empty number and name.
		if (selectedPos >= 0) {
			Contact selectedContact = mContactAdapter.getItem(selectedPos);
			if (selectedContact != null) {
				vNumber = selectedContact.getVnumber();
				vName = selectedContact.getVname();
			}
			Intent resultIntent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
	        Bundle bundle = new Bundle();
	        bundle.putString("EXTRA_VNUMBER", vNumber);
	        bundle.putString("EXTRA_VNAME", vName);
	        resultIntent.putExtras(bundle);
	        // This static flag is set before the switch to the voice call screen, which receives
	        // EXTRA_VNUMBER and EXTRA_VNAME.
	        VPHOCallManager.isAddParticipant = true;
			CallPack.changeActivity("SHOW_VOICE_CALL", resultIntent, true);
		}
	}
	
	private void showVoiceCall() {
		Intent voiceCallIntent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
		CallPack.changeActivity("SHOW_VOICE_CALL", voiceCallIntent);
	}

	
	
}
