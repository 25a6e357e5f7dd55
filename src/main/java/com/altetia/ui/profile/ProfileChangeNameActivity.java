/*
 * Lets the owner change their first and last name. applyWidgets prefills both fields and wires the
 * save button, and onClick checks the pair with isValidName. A valid pair is saved by doContinue,
 * which hides the keyboard and has the parent ActivityPack switch back to the profile screen; an
 * invalid pair opens the invalid-name dialog.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.misc.ActivityPack;

public class ProfileChangeNameActivity extends Activity implements View.OnClickListener
{
	/**
	 * The dialog id for showDialog, matched in onCreateDialog. It is shown for every isValidName
	 * failure, not only for empty names.
	 */
	private final static short NAME_PROBLEM_EMPTY = 11;

	private EditText etFirstName=null;
	private EditText etLastName=null;
	private Button btnContinue=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_change_name);
		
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
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.contact_change_name_save: 
			{
				if (isValidName(etFirstName.getText().toString(), etLastName.getText().toString()))
				{
					doContinue();
				}
				else
				{
					// The dialog is skipped while the activity is finishing, because its window is
					// going away.
					if(!isFinishing())
						showDialog(NAME_PROBLEM_EMPTY);
				}

				break;
			}	
		}
	}


	private void applyWidgets()
	{		
		etFirstName = (EditText) findViewById(R.id.contact_change_name_first);
		etLastName = (EditText) findViewById(R.id.contact_change_name_last);
		btnContinue = (Button) findViewById(R.id.contact_change_name_save);
		((TextView)findViewById(R.id.contacts_change_name_bottomtext)).setVisibility(View.GONE);
		
		// The fields start with the owner's stored names, so saving unchanged text writes the same
		// values again.
		etFirstName.setText(VPHOContactManager.getInstance().getOwnerProfile().getFirstName());
		etLastName.setText(VPHOContactManager.getInstance().getOwnerProfile().getLastName());
		
		btnContinue.setOnClickListener(this);
	}

	// names must be 1-20 characters and free of / \ * ' "
	private boolean isValidName(final String mFirstName, final String mLastName)
	{
		boolean result = true;

		// Forbidden characters are checked on the raw text, but lengths on the trimmed text. "
		// Ann  " passes with length 3, "   " fails with length 0, and "O'Neil" fails on the
		// apostrophe before any length check.
		if (mFirstName.contains("/") || mFirstName.contains("\\") || mFirstName.contains("*") || mFirstName.contains("'") || mFirstName.contains("\""))
		{
			result = false;
		}
		else
		{
			if (mLastName.contains("/") || mLastName.contains("\\") || mLastName.contains("*") || mLastName.contains("'") || mLastName.contains("\""))
			{
				result = false;
			}
			else
			{
				if (mFirstName.trim().length()<1 || mLastName.trim().length()<1 || mFirstName.trim().length()>20 || mLastName.trim().length()>20)
				{
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id)
	{
		Dialog retDialog=null;
		switch(id)
		{
		case NAME_PROBLEM_EMPTY:
		{
			// Built on the tab context from ActiveFrame. It is created on the first showDialog for
			// this id, reused afterwards, and offers only a cancel button.
			final VPHODialog emptyNameDialog = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
			retDialog = emptyNameDialog;
			emptyNameDialog.setTitle(getResources().getString(R.string.problemhappen));
			emptyNameDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					emptyNameDialog.dismiss();
				}
			});
			emptyNameDialog.setCancelable(true);
			emptyNameDialog.setDescription(getResources().getString(R.string.invalidnameformat));
			break;
		}
		default:
		{
			retDialog=super.onCreateDialog(id);
			break;
		}
	}
	return retDialog;
	}

	private void doContinue()
	{
		// Saves the trimmed names, the same trimmed values whose lengths isValidName checked.
		VPHOContactManager.getInstance().setOwnerName(etFirstName.getText().toString().trim(), etLastName.getText().toString().trim());
		Toast.makeText(ActiveFrame.getTabContext(), this.getResources().getString(R.string.update_contact), Toast.LENGTH_LONG).show();

		// Hides the soft keyboard before the parent switches away from this screen.
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etFirstName.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etLastName.getWindowToken(), 0);

		((ActivityPack)this.getParent()).backToActivity("SHOW_PROFILE_ACTIVITY");
	}


}
