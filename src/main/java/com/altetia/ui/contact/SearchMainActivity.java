/*
 * Offers two buttons, one that opens the directory search screen and one that opens an invite
 * dialog. The search button passes an intent for SearchActivity to ContactsPack.changeActivity.
 * The invite button shows a managed list dialog with two entries, which send an invitation by SMS
 * or by email using the owner's full name and then close the dialog.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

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
 * Entry screen for searching the directory or inviting friends.
 */
 
public class SearchMainActivity extends Activity implements View.OnClickListener{

	private Button btnSearch = null;
	private Button btnInvite = null;
	/**
	 * Dialog id for showDialog; the short is widened to int where onCreateDialog matches it.
	 */
	private final static short INVITE_DIALOG = 3;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.searchdire);
		setupWidgets();
	}

	public void onClick(View v){
		switch(v.getId()){
			case R.id.btsearch:{
				// Built with the parent activity as its context and handed to ContactsPack under
				// "SEARCHACTIVITY" rather than started directly.
				Intent intent = new Intent(getParent(), SearchActivity.class);
				ContactsPack.changeActivity("SEARCHACTIVITY", intent);
				break;
			}
			case R.id.btnvite:{
				if(!isFinishing()){showDialog(INVITE_DIALOG);}break;
			}
			default:break;
		}
	}


	private void setupWidgets(){
		btnSearch = (Button)findViewById(R.id.btsearch);
		btnInvite = (Button)findViewById(R.id.btnvite);
		btnSearch.setOnClickListener(this);
		btnInvite.setOnClickListener(this);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case INVITE_DIALOG: {
				
				// The Activity's dialog management creates this once, and it is reused, together
				// with its two entries, on later showings.
				final VPHOListDialog actionDialog = new VPHOListDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
				final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
				actionDialog.setTitle(getResources().getString(R.string.tellfriend));
				actionDialog.setCancelable(true);

				final Resources res = getResources();
				// The click handler switches on entry ids 0 and 1 to choose SMS or email.
				customDialogEntries.add(new DialogEntry(res.getString(R.string.cmc_tell_sms), R.drawable.list_logo_sms,0));
				customDialogEntries.add(new DialogEntry(res.getString(R.string.cmc_tell_email), R.drawable.list_logo_email,1));
				actionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter's row id is used as the list index, which works only while
						// that id equals the entry's position in customDialogEntries.
						final DialogEntry selectedEntry = customDialogEntries.get((int) id);
						switch (selectedEntry.getId()){
							case 0: SmsUtil.doTellFriendBySMS(SearchMainActivity.this.getResources(), null, VPHOContactManager.getInstance().getOwnerFullName(), ActiveFrame.getTabContext()); break;
							case 1: EMailUtil.doTellFriendByEMail(SearchMainActivity.this.getResources(), VPHOContactManager.getInstance().getOwnerFullName(), ActiveFrame.getTabContext()); break;
							default: break;
						}
						// Dismissed after either action, and also when the entry id is unknown.
						actionDialog.dismiss();
					}

				});
				actionDialog.setListEntries(new CustomDialogInfoAdapter(this, customDialogEntries));
				dialog = actionDialog;
				break;
			}
		
			default:{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	
	

}
