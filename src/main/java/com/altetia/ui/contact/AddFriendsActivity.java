/*
 * Shows a screen with two buttons: one hands navigation to the search screen through ContactsPack,
 * the other opens a list dialog offering to tell a friend by SMS or e-mail. Clicks go through
 * onClick to doExternalSearch or doInvite, and doInvite uses the managed-dialog mechanism, so
 * onCreateDialog builds the list dialog the first time IDD_TELL_FRIEND is shown. Analytics
 * tracking is started and stopped with the activity's visible lifetime.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.DialogEntry;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.util.EMailUtil;
import com.altetia.util.SmsUtil;

import java.util.ArrayList;

/**
 * Lets the user search for new contacts or tell friends about the application
 */
public class AddFriendsActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Managed-dialog id; onCreateDialog builds the tell-a-friend list only for this value, and any
	 * other id falls through to the superclass.
	 */
	private static final short IDD_TELL_FRIEND = 101;
	private Button btnSearch = null;
	private Button btnInvite = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.addfriends);
		setupWidgets();
	}
	private void setupWidgets()
	{
		btnInvite = (Button) findViewById(R.id.btnInvite);
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnInvite.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
				doExternalSearch();
			break;
		case R.id.btnInvite:
				doInvite();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records each visible period of this
		// screen.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		if (id == IDD_TELL_FRIEND) 
		{
			final VPHOListDialog tellFriendDialog = new VPHOListDialog(
						ActiveFrame.getTabContext(),R.style.Theme_Transparent);
			
			dialog = tellFriendDialog;
	
			// Entry ids: 0 = SMS, 1 = e-mail
			String smsStr = getResources().getString(R.string.cmc_tell_sms);
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
			customDialogEntries.add(new DialogEntry(smsStr, R.drawable.icon_online, 0));
	
			String emailStr = getResources().getString(R.string.cmc_tell_email);
			customDialogEntries.add(new DialogEntry(emailStr, R.drawable.icon_online, 1));
			
			tellFriendDialog.setListEntries(new CustomDialogInfoAdapter(this, customDialogEntries));
			tellFriendDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					
					// Uses the listener's last argument as an index into customDialogEntries, then
					// dispatches on the entry's own id, so entry 0 starts the SMS flow and entry 1
					// the e-mail flow.
					DialogEntry  selectedEntry = customDialogEntries.get((int) arg3);
					
					switch (selectedEntry.getId()) 
					{
					case 0:
						SmsUtil.doTellFriendBySMS(getResources(), null, VPHOContactManager.getInstance().getOwnerFullName(), ActiveFrame.getTabContext());
						break;
					case 1:
						EMailUtil.doTellFriendByEMail(getResources(), VPHOContactManager.getInstance().getOwnerFullName(), ActiveFrame.getTabContext());
						break;
					}
					// Sits outside the switch, so the dialog closes after either action and also
					// for any entry id the switch does not handle.
					tellFriendDialog.dismiss();
				}
			});
			
			tellFriendDialog.setTitle(getResources().getString(R.string.tellfriend));
			tellFriendDialog.setCancelable(true);
		}
		else
			dialog = super.onCreateDialog(id);
		return dialog;
	}	
	private void doExternalSearch()
	{
		// The intent is not started here; ContactsPack.changeActivity receives it under the key
		// SEARCHACTIVITY and decides how to show it.
		Intent in = new Intent().setClass(this, SearchActivity.class);
		ContactsPack.changeActivity("SEARCHACTIVITY", in);
	}
	private void doInvite()
	{
		// Showing a dialog is skipped once the activity is finishing, so no dialog window is
		// attached to an activity that is being torn down.
		if (!AddFriendsActivity.this.isFinishing())
			showDialog(IDD_TELL_FRIEND);
	}
	
}
