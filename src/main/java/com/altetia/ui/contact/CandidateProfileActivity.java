/*
 * Shows the profile of the contact that the contact manager holds as the current candidate to add,
 * and lets the user send an add request. onCreate loads the candidate and fills the location,
 * birthday, gender and header views. The add button checks whether the vname is already in the
 * contact list and shows either an error dialog or a progress dialog. Preparing the progress
 * dialog launches AddContactTask, which asks the manager to add the candidate, waits about two
 * seconds until a timer clears the shared isProgressDialogShown flag, then swaps the progress
 * dialog for a confirmation whose OK button navigates back through the parent ActivityPack.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.adapter.GenderAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.bean.Gender;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.ui.misc.ActivityPack;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Display complete profile of a candidate
 */
public class CandidateProfileActivity extends Activity implements View.OnClickListener{

	/**
	 * TAG constant
	 */
	private static final String LOG_TAG = "VPHO:AlienProfile";
	
	/**
	 * Dialogs constants
	 */
	private static final short  IDD_SEND_REQUEST = 2;
	/**
	 * Managed-dialog ids: IDD_LOAD_REQUEST is the progress dialog whose preparation starts the add
	 * task, IDD_SEND_REQUEST the confirmation shown when the task ends, and ERROR_USERALREADYEXIST
	 * the notice for a candidate already in the list.
	 */
	private static final short  IDD_LOAD_REQUEST = 3;
	private static final short  ERROR_USERALREADYEXIST = 4;

	private Contact				mCandidateContact			= null;
	private TextView            tvTitle = null;
	private TextView            tvCountry = null;
	private TextView            tvState = null;
	private TextView            tvBirthday = null;
	private TextView            tvGender = null;
	private TextView            tvVName = null;
	private Button              btnAddContact = null;
	private ImageView           btnAdd = null;
	private ImageView           btnGear = null;
	/**
	 * Held in a field so that its own run method can cancel it; reassigned each time
	 * AddContactTask runs.
	 */
	private TimerTask           uploadCheckerTimerTask                  = null;
    /**
     * Shared between AddContactTask's background loop, which spins while it is true, and the timer
     * task, which clears it; volatile so the looping thread sees the write made on the timer
     * thread.
     */
    public static volatile boolean isProgressDialogShown       = false;
    /**
     * Holds the progress dialog created for IDD_LOAD_REQUEST; it is closed through dismissDialog
     * by id rather than through this reference.
     */
    private VPHOProgressDialog     addContactDialog;

    /**
     * Creates activity
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.profile_alien);	
		
		// Every later step reads mCandidateContact, so setupWidgets has to run after this
		// assignment.
		mCandidateContact = VPHOContactManager.getInstance().getCurrentCandidateToAdd(getApplication());
		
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
	
	/**
	 * Initialize visual components
	 */
	private void setupWidgets()
	{
		tvTitle       = (TextView) findViewById(R.id.titleName);
		tvCountry    = (TextView) findViewById(R.id.country);
		tvState       = (TextView) findViewById(R.id.state);
		tvBirthday    = (TextView) findViewById(R.id.Birthday);
		tvGender       = (TextView) findViewById(R.id.gender);
		tvVName      = (TextView) findViewById(R.id.vname);
		btnAddContact = (Button)  findViewById(R.id.addcontact);
		btnAdd      = (ImageView) findViewById(R.id.btn_add);
		btnGear     = (ImageView) findViewById(R.id.arrow);
		btnAdd.setVisibility(ImageView.GONE);
		btnGear.setVisibility(ImageView.GONE);
		tvTitle.setText(getResources().getString(R.string.profile));
		tvCountry.setText(Country.getCountry(mCandidateContact.getCountry()));
		
		//State
		if (tvState != null)
		{
			// Joins city and state with a comma, e.g. city Austin and state Texas give "Austin,
			// Texas"; a state alone is shown without the comma, and when both are missing the
			// "don't know" string is shown.
			String text = "";
			if ((mCandidateContact.getCity() != null) && (mCandidateContact.getCity().length() > 0))
				text = mCandidateContact.getCity();
			if ((mCandidateContact.getState() != null) && (mCandidateContact.getState().length() > 0))
			{
				if (text.length() > 0 )
					text += ", ";
				
				text += mCandidateContact.getState();
			}
			if (text.length() == 0)
				tvState.setText(getResources().getString(R.string.dontknow));
			else
			    tvState.setText(text);
		}
			
		//Birthday
		if (tvBirthday != null)
		{
			int birthdayYear  = -1;
			int birthdayMonth = -1;
			int birthdayDay   = -1;
			// The birthday is stored as an eight-digit yyyyMMdd string; an empty value or the
			// all-zero value is sent into the catch as unparseable, which leaves the label empty.
			SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd");
			String str = mCandidateContact.getBirthday();
			try
			{
				if (TextUtils.isEmpty(str) || (str.equalsIgnoreCase("00000000")))
					throw new Exception();
				
				Date dt = FORMATTER.parse(str);
				Calendar c = Calendar.getInstance();
				c.setTime(dt);
				birthdayYear = c.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, and the value is passed back unchanged to
				// Calendar.set below, so the round trip keeps the same month.
				birthdayMonth = c.get(Calendar.MONTH);
				birthdayDay = c.get(Calendar.DATE);
			}
			catch (Exception e)
			{
				Log.d(LOG_TAG, "Can not parse Birthday");
				str ="";
			}
			
			// Only a successful parse moves all three values off -1; the date is then rebuilt in a
			// fresh Calendar and formatted for the device locale, e.g. "19850317" becomes the
			// locale's rendering of 17 March 1985.
			if ((birthdayYear != -1)&&(birthdayMonth != -1)&&(birthdayDay != -1))
			{
				Calendar c = Calendar.getInstance();
				c.set(birthdayYear, birthdayMonth, birthdayDay);
				str = StringUtil.getLocaleDate(this, c.getTime());		
			}
			tvBirthday.setText(str);
		}
			
		//Gender
		if (tvGender != null)
		{
			ArrayList<Gender> genderList = Gender.getList(this);	
			final GenderAdapter genderAdapter = new GenderAdapter(this, genderList);
			// The contact's gender value is matched as a prefix against the localized gender list;
			// with no match the label keeps whatever text the layout gave it.
			String prefix = mCandidateContact.getGender();
			Gender currGender = genderAdapter.getItemByPrefix(prefix);
			if(currGender != null)
		    	tvGender.setText(currGender.getName());
		}
		
		btnAddContact.setOnClickListener(this);
		
		// The first child of the content frame is the root of the inflated profile layout, which
		// ProfileHeader fills from the candidate's data.
		ViewGroup mContentView = (ViewGroup) findViewById(android.R.id.content);
		View profileFrame = mContentView.getChildAt(0); 
		ProfileHeader profileHeader = new ProfileHeader(profileFrame);
		profileHeader.fillFields(mCandidateContact);
		
		// For a candidate the vname label shows the "not available" string, whatever the contact
		// holds.
		tvVName.setText(getResources().getString(R.string.not_available));
	}
	
	public void onClick(View v) {
		switch (v.getId()) 
		{
			case R.id.addcontact:
				sendRequest();
				break;
		}
	}
	
	/**
	 * Sends request to add to contact list
	 */
	private void sendRequest()
	{
		// A non-null lookup by vname means the candidate is already a contact, so the error dialog
		// is shown instead of starting the add.
		if(VPHOContactManager.getInstance().getContactByVName(mCandidateContact.getVname()) == null)
		{
			if (!CandidateProfileActivity.this.isFinishing())
				showDialog(IDD_LOAD_REQUEST);
		}
		else
		{
			if (!CandidateProfileActivity.this.isFinishing())
			    showDialog(ERROR_USERALREADYEXIST);
		}
	}
	private void doComplete()
	{
		// Expects the parent to be an ActivityPack; inside ContactsPack it returns to the default
		// screen, otherwise it goes back to the activity registered as SEARCHRESULTACTIVITY.
		ActivityPack parentActivity = (ActivityPack)getParent();
		if(parentActivity instanceof ContactsPack)
		{
			ContactsPack.startDefaultActivity();
		}
		else
		{
			parentActivity.backToActivity("SEARCHRESULTACTIVITY");
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		Context ct = getApplicationContext();
		Resources rc = ct.getResources();
		switch (id)
		{
			case IDD_SEND_REQUEST:
				final String msg = rc.getString(R.string.addcontact_alert);
				final VPHODialog dlg = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				dialog = dlg;
				dlg.setTitle(rc.getString(R.string.addcontact));
				dlg.setDescription(msg);
				// Not cancelable, so OK is the only way out and doComplete runs before this dialog
				// closes.
				dlg.setCancelable(false);
				dlg.setPositiveButton(R.string.ok, new View.OnClickListener() {
							public void onClick(View v) {
								doComplete();
								dlg.dismiss();
							}
				});
				break;
			case IDD_LOAD_REQUEST:
				String st = getResources().getString(R.string.send_invitation);
				// Managed dialogs are created once per id and reused, so later shows of
				// IDD_LOAD_REQUEST bring back this same instance.
				addContactDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
				addContactDialog.setMessage(st);
				dialog = addContactDialog;
				break;
			case ERROR_USERALREADYEXIST:
				final VPHODialog userErrorDialog = new VPHODialog(ActiveFrame.getTabContext(),R.style.Theme_Transparent);
				userErrorDialog.setTitle(getResources().getString(R.string.sorry));
				userErrorDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
					    public void onClick(View v) {
					    	userErrorDialog.cancel();
						}
				});
				userErrorDialog.setCancelable(true);
				userErrorDialog.setDescription(getResources().getString(R.string.contactlistadded));
				dialog = userErrorDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;	
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id) 
		{
		// onPrepareDialog runs on every showDialog call, not only the first, so each add request
		// launches a new task even though the dialog itself is reused.
		case IDD_LOAD_REQUEST:
			AddContactTask contactTask = new AddContactTask();
			contactTask.setContact(mCandidateContact);
			contactTask.execute(2);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
    /**
     * Performs the add off the UI thread, then on completion replaces the progress dialog with the
     * confirmation dialog.
     */
    public class AddContactTask extends AsyncTask<Integer, Integer, Long> 
	{
		private Contact contact;
	    
		protected void setContact( Contact contact)
	    {
	    	this.contact = contact;
	    }
	    
	    
		@Override
		protected Long doInBackground(Integer... urls) 
		{
			long totalSize      = 0;
		    
			VPHOContactManager.getInstance().addCandidateToContactList(2, true);
			
		    // Created as a daemon timer, so its thread does not keep the process alive.
		    Timer uploadCheckerTimer = new Timer(true);
		    try
	        {
		    	// Set before scheduling so the loop below waits; the timer task clears it at its
		    	// first firing after 2000 ms and cancels itself so it does not repeat.
		    	isProgressDialogShown = true;
		    	
	            //Release the wait below after two seconds
				uploadCheckerTimerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						isProgressDialogShown = false;
						uploadCheckerTimerTask.cancel();
					}
				};
				uploadCheckerTimer.scheduleAtFixedRate(uploadCheckerTimerTask, 2000, 2000);
		    }
		    catch (Exception e){}
		    
		    while (isProgressDialogShown);
		    // Stops the timer's thread once the wait is over.
		    uploadCheckerTimer.cancel();
		    
		    // The result is 0 on this path; onPostExecute does not read it.
		    return totalSize;
		}
	    
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			
	    }	    
		
	    @Override
	    protected void onPostExecute(Long result) 
	    {
	    	try
	    	{
	    		// Runs on the UI thread; the try swallows the exception dismissDialog throws when
	    		// the dialog was never shown, and the finishing check keeps the confirmation off
	    		// an activity that is closing.
	    		dismissDialog(IDD_LOAD_REQUEST);
				if (!CandidateProfileActivity.this.isFinishing())
					showDialog(IDD_SEND_REQUEST);
	    	}
	    	catch (Exception e){}
    	
	    }
	}
}
