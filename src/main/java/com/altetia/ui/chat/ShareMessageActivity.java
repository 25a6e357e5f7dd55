package com.altetia.ui.chat;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.adapter.ContactAdapter;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOServerTransferManager;
import com.altetia.util.BitmapUtil;
import com.altetia.util.Log;

import java.util.ArrayList;

/**
 * Picks one authorized contact and sends it either a shared file (EXTRA_IMAGE_URI) or text
 * (EXTRA_TEXT_MESSAGE), then opens the chat with that contact.
 */
public class ShareMessageActivity extends ListActivity implements View.OnClickListener {
	private static final String LOG_TAG = "VPHO:ShareMessageActivity";
	//Url of file to share chat URI from android contentProvider
	private Uri uri = null;
	//if there is text 
	private String text = "";
	//if there is file to share
	private boolean isShareFile = false;
	//shall finish this activity after transfer or not
	private boolean isFromGallery = false;
	//contact the file is meant for, preselected in the list
	private String vnameToShare = null;
	//"send" button
	private Button btnAddContact = null;
	//Contacts from database
	private ArrayList<Contact> mContactList = null;
	//customized adapter for this activity
	private ContactAdapter mContactAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Statement is used to hide title of main screen
		setContentView(R.layout.share_to_contact);
		
		Bundle bundle = this.getIntent().getExtras();
		// If both extras are present, the URI wins and the text is ignored. isShareFile decides
		// which send path the button runs.
		if(bundle.containsKey("EXTRA_IMAGE_URI")) {
			uri = (Uri)bundle.getParcelable("EXTRA_IMAGE_URI");
			isShareFile = true;
		} else if(bundle.containsKey("EXTRA_TEXT_MESSAGE")) {
			text = bundle.getString("EXTRA_TEXT_MESSAGE");
		}
		isFromGallery = bundle.containsKey("EXTRA_FROM_GALLERY")? bundle.getBoolean("EXTRA_FROM_GALLERY"):false;
		vnameToShare = bundle.getString("EXTRA_VNAME");
		
		setupWidgets();		
	}

	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);		
	}
	
	protected void onStop() {
		super.onStop();		
		EasyTracker.getInstance().activityStop(this);
	}	
	
	@Override
	public void onClick(View view) {		
		if(view.getId() == R.id.btnAdd)
			if(isShareFile)
				doShareFile();
			else
				doShareText();
	}
	
	/**
	 * Prepares UI components
	 */
	private void setupWidgets() {
		this.btnAddContact = (Button) findViewById(R.id.btnAdd);
		this.btnAddContact.setOnClickListener(this);
		// In text mode the button is relabelled, since it forwards a message rather than a file.
		if(!isShareFile)
			btnAddContact.setText("Forward");
		this.mContactList = VPHOContactManager.getInstance().getAuthorizedContacts();			
		this.mContactAdapter = new ContactAdapter(this, mContactList);
		this.setListAdapter(mContactAdapter);
		for(int i = 0; i < mContactList.size(); i++)
			if(mContactList.get(i).getVname().equals(vnameToShare))
				mContactAdapter.setSelectedPosition(i);
		// Keyboard or trackball selection arrives here and touch arrives in onListItemClick. Both
		// store the choice in the adapter, which doShareFile and doShareText read.
		this.getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {				
				mContactAdapter.setSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		v.setSelected(true);
		this.mContactAdapter.setSelected(position);
	}

	/**
	 * Sends a file.
	 */
	private void doShareFile() {
		String vname = "";
		int selected = mContactAdapter.getSelectedPosition();
		
		// Nothing is sent while no contact is chosen, which shows as a negative position.
		if (selected >= 0) {
			Contact contact = mContactAdapter.getItem(selected);
			//Tricky part:: we shall use VName of contact, and contact has it
			if(contact != null) {
				vname = contact.getVname();
			}
			
			Log.d(LOG_TAG, String.format("Share to='%s'", vname));

			if(uri != null && isFromGallery) {
				// Started by ActiveFrame for result 999: ActiveFrame sends the file to the chosen
				// contact.
				setResult(RESULT_OK, new Intent().putExtra("Uri", uri).putExtra("EXTRA_VNAME", vname));
				doShowChat(vname);
			} else if(uri != null) {
				// The content URI is turned into a file name before the transfer.
				String fileName = BitmapUtil.getFileNameFromUri(this, uri);
				sendFile(fileName,vname);
			}
		}		
	}
	
	/**
	 * Share a text.
	 */
	private void doShareText() {
		String vname = "";
		int selected = mContactAdapter.getSelectedPosition();
		
		if (selected >= 0) {
			Contact contact = mContactAdapter.getItem(selected);
			//Tricky part:: we shall use VName of contact, and contact has it
			if(contact != null) {
				vname = contact.getVname();
			}
			
			Log.d(LOG_TAG, String.format("Text share to='%s' text:%s", vname,text));

			// Empty text sends nothing and does not open the chat.
			if(!text.equals(""))
				sendText(text,vname);
		}		
	}
	
	/**
	 * Send file to selected contact
	 * @param fileName
	 * @param vname
	 */
	private void sendFile(String fileName, String vname) {
		Log.i(LOG_TAG,"sendFile():"+fileName);
//		sending file
		if(fileName == null) {
			doShowChat(vname);
		}
		else if(fileName.equals("null"))
			doShowChat(vname);
		else {
			VPHOServerTransferManager.sendFile(vname, fileName);
			doShowChat(vname);
		}	
	}
	
	/**
	 * Send text to selected contact
	 * @param text
	 * @param vname
	 */
	private void sendText(String text, String vname) {
		Log.i(LOG_TAG,"sendText():"+text);
//		sending text
		VPHOChatManager.getInstance().addNewRecord(vname, text);
		doShowChat(vname);
	}
	
	/**
	 * Opens Chatting View for the current user
	 * @param vName
	 */
	private void doShowChat(String vName) {
		Intent intent = new Intent(ActiveFrame.getTabContext(), ChattingActivity.class);
		// add vname 
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_VNAME",vName);	
		intent.putExtras(bundle);
		// The chat activity is pushed through ChatPack, and the tab host then switches to tab 1.
		ChatPack.changeActivity("SHOW_CHATTING_ACTIVITY", intent, true);
		
		ActiveFrame.changeTab(VPHOConstant.TAB_CHATTING);
		
		//when opened from gallery, close this activity
		if(isFromGallery) {
			this.finish();
		}
	}
}
