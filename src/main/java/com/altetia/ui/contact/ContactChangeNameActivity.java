/*
 * Lets the user set a local first and last name for the contact whose vname arrives in the
 * EXTRA_VNAME extra. onCreate finishes at once when the vname is empty or unknown to the contact
 * manager; otherwise it shows the current full name as title and wires the save button to
 * doContinue. doContinue validates the two fields, stores the new name, or resets it to the
 * default when both are empty, through the contact manager, and reports the change in a toast. It
 * then hides the keyboard and either finishes or returns to the contact profile screen, depending
 * on EXTRA_FROM_CONTACT_LIST.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.misc.ActivityPack;

/**
 * Implements GUI for contact change name
 */
public class ContactChangeNameActivity extends Activity implements View.OnClickListener{

	/**
	 * Constants definition
	 */
	private static final short NAME_PROBLEM_EMPTY = 100;
	
	/**
	 * Visual components
	 */
	private EditText etFirstName = null;
	private EditText etLastName = null;
	private Button btnContinue = null;
	private TextView tvTitle = null;
	
	/**
	 * Other activity variables
	 */
	private Contact mContact = null;
	/**
	 * Full name before the edit; shown as the title and inserted into the confirmation toasts.
	 */
	private String mPreviousName = "";
	private String mVname = "";
	/**
	 * Decides where doContinue goes after saving: true finishes this activity, false asks the
	 * parent ActivityPack to go back to CONTACTPROFILEACTIVITY.
	 */
	private boolean isFromContactList = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.contacts_change_name);
		
		//get extras from activity calling
		Bundle bundle = this.getIntent().getExtras();
		mVname = (String)bundle.get("EXTRA_VNAME");
		isFromContactList = bundle.getBoolean("EXTRA_FROM_CONTACT_LIST", false);
		
		// setupWidgets runs only when the contact is found, so on the finish paths the widget
		// fields stay null.
		if(mVname.length() > 0)
		{
			//find contact for further extracting of name
			mContact = VPHOContactManager.getInstance().getContactByVName(mVname);
			if(mContact != null)
			{
				mPreviousName = mContact.getFullName();
				//create GUI
				setupWidgets();
			}
			else
				finish();
		}
		else
			finish();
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
	
	/**
	 * Initialize visual components
	 */
	private void setupWidgets()
	{
		etFirstName = (EditText) findViewById(R.id.contact_change_name_first);
		etLastName = (EditText) findViewById(R.id.contact_change_name_last);
		btnContinue = (Button) findViewById(R.id.contact_change_name_save);
		tvTitle = (TextView) findViewById(R.id.contact_change_name_title);
		
		tvTitle.setText(mPreviousName);
		
		btnContinue.setOnClickListener(this);

	}
	
	/**
	 * Handles click event
	 */
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.contact_change_name_save:
			doContinue();
			break;		
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		// One dialog id covers every validation failure: a name that is too long, or only one of
		// the two names given.
		if (id == NAME_PROBLEM_EMPTY) 
		{
			final VPHODialog emptyNameDialog = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
			dialog = emptyNameDialog;
			emptyNameDialog.setTitle(getResources().getString(R.string.problemhappen));
			emptyNameDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				public void onClick(View v) {
					emptyNameDialog.cancel();
				}
			});
			emptyNameDialog.setCancelable(true);
			emptyNameDialog.setDescription(getResources().getString(R.string.invalidnameformat));
		}
		else
			dialog = super.onCreateDialog(id);
		return dialog;
	}
	
	/**
	 * Continues flow: checks entered data
	 */
	private void doContinue()
	{
		// Trimmed parts joined by one space, used only in the new-name toast; e.g. " Ann " and
		// "Lee" give "Ann Lee".
		String localName = etFirstName.getText().toString().trim() + " " + 
		                   etLastName.getText().toString().trim();
		
		String body = "";
		
		//Check length
		if(etFirstName.getText().toString().trim().length() > 20)
		{
			if (!ContactChangeNameActivity.this.isFinishing())
				showDialog(NAME_PROBLEM_EMPTY);
		}
		else if(etLastName.getText().toString().trim().length() > 20)
		{
			if (!ContactChangeNameActivity.this.isFinishing())
				showDialog(NAME_PROBLEM_EMPTY);
		}
		else
		{
			//Both fields empty
			if( etFirstName.getText().toString().equals("")
			 && etLastName.getText().toString().equals("") )
		    {
				//default name
				VPHOContactManager.getInstance().setContactLocalName(mVname, "", "");
				body = getResources().getString(R.string.change_default);
				body = String.format(body, mPreviousName);
				Toast.makeText(ActiveFrame.getTabContext(), body, Toast.LENGTH_SHORT).show();
		    }
		    else
		    {
		    	//Any field empty
		    	if( etFirstName.getText().toString().trim().equals("")
		    	 || etLastName.getText().toString().trim().equals("") )
		    	{
		    			if (!ContactChangeNameActivity.this.isFinishing())
		    				showDialog(NAME_PROBLEM_EMPTY);
		    			// Returns early, so the keyboard stays up and the screen stays open for
		    			// correction.
		    			return;	
		    	}
		    	else
		    	{
		    		//new name
		    		VPHOContactManager.getInstance().setContactLocalName(mVname,
		    				etFirstName.getText().toString().trim(),
		    				etLastName.getText().toString().trim());
		    		body = getResources().getString(R.string.change_new);
		    		// The format string receives the previous name first and then the new one,
		    		// e.g. the old full name followed by "Ann Lee".
		    		body = String.format(body, mPreviousName, localName);
		    		Toast.makeText(ActiveFrame.getTabContext(), body, Toast.LENGTH_SHORT).show();
		    	}
		    }
			
			//Hide keyboard
		    InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			// Both fields are passed because either one may hold focus when save is pressed.
			imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etLastName.getWindowToken(), 0);
			
			    if(isFromContactList)
			    	finish();
			    else
			    {
			    	Intent intent = new Intent(getParent(),ContactProfileActivity.class);
		    		Bundle bundle = new Bundle();
		    		bundle.putString("EXTRA_VNAME", mVname);
		    		intent.putExtras(bundle);
		    		((ActivityPack)getParent()).backToActivity("CONTACTPROFILEACTIVITY");
			    }
		}

	}

}
