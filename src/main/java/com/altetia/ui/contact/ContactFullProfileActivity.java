/*
 * Shows a read-only profile for the contact whose vname arrives in the launching intent, and lets
 * the user block it after a confirmation dialog. onCreate looks the contact up through
 * VPHOContactManager, and setupWidgets fills the location, birthday, gender and header views from
 * it. Every dialog is a managed dialog: showDialog leads to onCreateDialog building it once per
 * id, then to onPrepareDialog on each showing. Showing IDD_BLOCK_CONTACT or IDD_DELETE_CONTACT is
 * what starts the matching AsyncTask. Each task ends by dismissing its progress dialog and
 * returning ContactsPack to its default activity.
 */
package com.altetia.ui.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.GenderAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.bean.Gender;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ContactFullProfileActivity extends Activity implements OnClickListener{
	private final static String LOG_TAG = "VPHO:ContactProfileActivity";
	/**
	 * Used as a dialog id for showDialog, like the IDD_ constants, so it must not clash with them.
	 */
	private static final short ERRORCODE_INTERNETNOTAVAILABLE = 113;
	
	private static final short IDD_SHOW_CONTACT_BLOCKED = 102;
	private static final short IDD_SHOW_PROFILE_PICT = 103;
	private static final short IDD_BLOCK_CONTACT = 104;
	private static final short IDD_DELETE_CONTACT = 105;
	private static final short IDD_REMOVE = 197;
	
	private Button btnRemove = null;
	private TextView tvCountry = null;
	private TextView tvState = null;
	private TextView tvBirthday = null;
	private TextView tvGender = null;
	private ImageView ivAdd = null;
	private ImageView ivGear = null;
	private Button btnChangeName = null;
	private ProfileHeader mProfileHeader = null;
	/**
	 * Assigned only when onCreateDialog first builds the block dialog, since managed dialogs are
	 * cached per id afterwards.
	 */
	private VPHOProgressDialog blockContactDialog = null;
	private VPHOProgressDialog deleteContactDialog = null;
	private Contact mCurContact = null;
	private String mVName = "";
	private TimerTask uploadCheckerTimerTask;
	/**
	 * Written by the timer thread and read by the block task's worker thread, so volatile is what
	 * lets the worker's wait loop see the timer's change.
	 */
	public static volatile boolean isProgressDialogShown = false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(LOG_TAG, "ContactFullProfileActivity DEBUG onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_contact);
        // getExtras() must be non-null and carry EXTRA_VNAME, and the lookup must find a contact,
        // because setupWidgets and the dialogs use mCurContact without checking it for null.
        mVName = getIntent().getExtras().getString("EXTRA_VNAME");
        mCurContact = VPHOContactManager.getInstance().getContactByVName(mVName);
        setupWidgets();      
    }
    
    @Override
    protected void onStart() {
        
        super.onStart();
        // Paired with activityStop in onStop so analytics sees one visible session per start/stop
        // cycle.
        EasyTracker.getInstance().activityStart(this);
    }
 
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);        
    }
    
    /**
     * Binds the layout views to mCurContact's fields and wires the remove, photo and change-name
     * handlers, so it must run after setContentView and after mCurContact is set.
     */
    private void setupWidgets()
    {
		tvCountry = (TextView)findViewById(R.id.country);
		ivAdd = (ImageView) findViewById(R.id.btn_add);
		ivGear = (ImageView) findViewById(R.id.arrow);
		// The add and gear icons belong to the shared layout and are hidden on this read-only
		// screen.
		ivAdd.setVisibility(View.GONE);
		ivGear.setVisibility(View.GONE);
		if(tvCountry != null)
		{
			tvCountry.setText(Country.getCountry(mCurContact.getCountry()));
		}
		tvState = (TextView)findViewById(R.id.state);
		if(tvState != null)
		{
			// Joins city and state with a comma only when both are present: city "Lyon" and state
			// "Rhone" give "Lyon, Rhone", state alone gives "Rhone", and neither gives the
			// dontknow string.
			String text = "";
			if (mCurContact.getCity() != null && mCurContact.getCity().length() > 0) text = mCurContact.getCity();
			if (mCurContact.getState() != null && mCurContact.getState().length() > 0) {
				if (text.length() > 0) text += ", ";
				text += mCurContact.getState();
			}
			if (text.length() == 0) tvState.setText(getResources().getString(R.string.dontknow));
			else tvState.setText(text);
		}
		tvBirthday = (TextView)findViewById(R.id.Birthday);
		String birthday = "";
		if(tvBirthday != null)
		{				
			int birthdayYear = -1;
			int birthdayMonth = -1;
			int birthdayDay = -1;
			SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd");
			
			birthday = mCurContact.getBirthday();
			try
			{
				// An empty value or the all-zero "00000000" is routed to the catch by throwing. A
				// value such as "19900315" parses to year 1990, month 2 (Calendar months start at
				// 0) and day 15.
				if (!TextUtils.isEmpty(birthday) && !birthday.equalsIgnoreCase("00000000"))
				{
					Date dt = FORMATTER.parse(birthday);
					Calendar c = Calendar.getInstance();
					c.setTime(dt);
					birthdayYear = c.get(Calendar.YEAR);
					birthdayMonth = c.get(Calendar.MONTH);
					birthdayDay = c.get(Calendar.DAY_OF_MONTH);
				}
				else
				{
					throw new Exception();
				}
			}
			catch(Exception ex)
			{
				// Unknown or unparseable birthday is shown as empty
				birthday = "";
			}	
			
			// All three parts are set only when parsing succeeded. The date is rebuilt in a fresh
			// Calendar and formatted for the user's locale by StringUtil.getLocaleDate.
			if(birthdayYear != -1 && birthdayMonth != -1 && birthdayDay != -1)
			{
				Calendar c = Calendar.getInstance();
				c.set(birthdayYear, birthdayMonth, birthdayDay);
				birthday = StringUtil.getLocaleDate(ContactFullProfileActivity.this, c.getTime());
			}				
			tvBirthday.setText(birthday);
		}
		tvGender = (TextView)findViewById(R.id.gender);
		if(tvGender != null)
		{
			// The stored gender is a prefix code, which the adapter maps back to a Gender entry.
			// An unmatched prefix leaves the view's text unchanged.
			ArrayList<Gender> genderList = Gender.getList(this);
			GenderAdapter genderAdapter = new GenderAdapter(ContactFullProfileActivity.this, genderList);
			String prefix =  mCurContact.getGender();
			Gender currGender = genderAdapter.getItemByPrefix(prefix);
			if (currGender != null)
				tvGender.setText(currGender.getName());
		}
		btnRemove = (Button)findViewById(R.id.block);
		btnRemove.setOnClickListener(this);
		btnRemove.setVisibility(View.VISIBLE);
		
		// The first child of the content frame is the inflated layout root, and ProfileHeader
		// finds its header views under it.
		View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		mProfileHeader = new ProfileHeader(root);
		mProfileHeader.setOnPhotoClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Skips showing a dialog when the activity is already finishing, a guard repeated
				// before each showDialog call here.
				if (!ContactFullProfileActivity.this.isFinishing())
					showDialog(IDD_SHOW_PROFILE_PICT);
			}
		});
		mProfileHeader.fillFields(mCurContact);
		
		btnChangeName = (Button)findViewById(R.id.change_name);
		btnChangeName.setVisibility(View.VISIBLE);
		btnChangeName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doContactChangeNameActivity();
			}
		});
    }
    
    /**
     * The remove button first checks connectivity through NativeLib, offering the block
     * confirmation only when online and otherwise showing the no-internet alert.
     */
    public void onClick(View v) {
    	if (v.getId() == R.id.block) {
    		if(NativeLib.isInternetAvailable())
			{
				if (!isFinishing()) showDialog(IDD_REMOVE);
			}
			else
			{
				if (!isFinishing()) showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
			}
    	}
		
	}
    /**
     * Builds each dialog against ActiveFrame.getTabContext() instead of this activity. Unknown ids
     * fall through to the platform default.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch(id)
    	{
    		case IDD_SHOW_PROFILE_PICT:
    		{
    			// Shows the contact's last picture full size, and a touch outside the dialog
    			// closes it.
    			final Dialog pictDialog = new Dialog(ActiveFrame.getTabContext());
    			pictDialog.setCanceledOnTouchOutside(true);
    			pictDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			pictDialog.setContentView(R.layout.photo_dialog);
    			ImageView previewImage = (ImageView)pictDialog.findViewById(R.id.ivPreviewImage);
    			previewImage.setImageBitmap(this.mCurContact.getLastPictureBitmap());
    			dialog = pictDialog;
    			break;
    		}
    		case IDD_SHOW_CONTACT_BLOCKED:
    		{
    			final VPHODialog alertErrorBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
    	    	
    	    	alertErrorBuilder.setTitle(getResources().getString(R.string.oops));
    		  	alertErrorBuilder.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
    				
    				public void onClick(View v) {
    					alertErrorBuilder.cancel();					
    				}
    			});
    		  	alertErrorBuilder.setCancelable(true);
    		  	alertErrorBuilder.setDescription(getResources().getString(R.string.udonthavetoblock));
    		  	dialog = alertErrorBuilder;
    		  	break;
    		}    		
    		case IDD_BLOCK_CONTACT:
    		{
    			String bl = getResources().getString(R.string.blocking_contact);    			
    			blockContactDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
    			blockContactDialog.setMessage(bl);
    			dialog = blockContactDialog;
    			break;
    		}
    		case IDD_DELETE_CONTACT:
    		{
    			String dl = getResources().getString(R.string.deleting_contact);
    			deleteContactDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
    			deleteContactDialog.setMessage(dl);
    			dialog = deleteContactDialog;
    			break;
    		}    		
    		case ERRORCODE_INTERNETNOTAVAILABLE:
    		{
    			final VPHODialog alertInternetBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
    	    	alertInternetBuilder.setTitle(getResources().getString(R.string.problemhappen));
    	    	alertInternetBuilder.setPositiveButton(R.string.ok, new android.view.View.OnClickListener() {
    				
    				public void onClick(View v) {
    					alertInternetBuilder.cancel();
    				}
    			});
    	    	alertInternetBuilder.setCancelable(true);
    	    	alertInternetBuilder.setDescription(getResources().getString(R.string.makesureinternet));
    	    	dialog = alertInternetBuilder;
    	    	break;
    		}
    		case IDD_REMOVE:
    		{	
    			final VPHODialog builder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
    			builder.setTitle(getResources().getString(R.string.contact_title));
    			builder.setDescription(getResources().getString(R.string.contact_alert));
    			// Confirming calls doBlockContact, which opens either the already-blocked notice
    			// or the blocking progress dialog, and then dismisses this confirmation.
    			builder.setPositiveButton(R.string.block,new android.view.View.OnClickListener() {
    				
    				public void onClick(View v) {
    					doBlockContact();
    					builder.dismiss();
    				}
    			});
    			builder.setNegativeButton(R.string.cancel, new android.view.View.OnClickListener() {
    				
    				public void onClick(View v) {
    					builder.cancel();
    				}
    			});
    			// Not cancelable, so only the block and cancel buttons can close the confirmation.
    			builder.setCancelable(false);
    			dialog = builder;
    			break;
    		}    		
    		
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}
    	return dialog;
    }
    /**
     * Runs on every showDialog, so each showing of a progress dialog starts a new task. The
     * Integer argument is passed through to the task.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
    	
    	switch(id)
    	{
    		case IDD_BLOCK_CONTACT:
    		{
    			BlockContactTask blockTask = new BlockContactTask();
    			blockTask.execute(Integer.valueOf(2));
        		break;
    		}
    		case IDD_DELETE_CONTACT:
    		{
    			DeleteContactTask delTask = new DeleteContactTask();
    			delTask.execute(Integer.valueOf(2));
    			break;
    		}
    		
    		default:
    			break;
    	}
    	
    	super.onPrepareDialog(id, dialog);
    }
    /**
     * Opens the progress dialog for a contact not already blocked, and onPrepareDialog then starts
     * the work.
     */
    protected void doBlockContact(){
    	// Flags 1, 2 and 3 mean the contact is already blocked in some way
    	if(mCurContact.getFlags() == 1 || mCurContact.getFlags() == 2 ||
    	   mCurContact.getFlags() == 3) {
    		if (!isFinishing()) showDialog(IDD_SHOW_CONTACT_BLOCKED);
    	}
    	else {
    		if (!isFinishing()) showDialog(IDD_BLOCK_CONTACT);
		}
    }
    /**
     * Passes the contact's vname under the same EXTRA_VNAME key this activity reads, and lets
     * ContactsPack switch to the edit-name screen under the given key.
     */
    private void doContactChangeNameActivity(){
		Intent intent = new Intent(getParent(), ContactChangeNameActivity.class);
		/**Use Bundle Data*/
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_VNAME", mCurContact.getVname());
		intent.putExtras(bundle);
		/**Start Edit Contact Name Activity*/
		ContactsPack.changeActivity("EDITCONTACTNAMEACTIVITY", intent);
	}
    protected void doDeleteContact(){
    	if (!isFinishing()) showDialog(IDD_DELETE_CONTACT);
    }
    
    /**
     * Blocks the contact off the UI thread, then keeps the progress dialog up for about two
     * seconds before returning to the default contacts screen.
     */
    private class BlockContactTask extends AsyncTask<Integer, Integer, Long> {
    	
		@Override
		protected Long doInBackground(Integer... params) {
			long totalSize = 0;
			VPHOContactManager.getInstance().blockContact(mCurContact.getVname());
			try {				
				isProgressDialogShown = true;				
				// The timer first fires 2000 ms after scheduling. It clears the flag and cancels
				// itself, so the repeat every 1000 ms never runs after that.
				uploadCheckerTimerTask = new TimerTask() {					
					@Override
					public void run() {
						isProgressDialogShown = false;
						uploadCheckerTimerTask.cancel();
					}
				};								
				Timer uploadCheckerTimer = new Timer(true);
				uploadCheckerTimer.scheduleAtFixedRate(uploadCheckerTimerTask, 2000, 1000);				
				// Busy-waits on the worker thread until the timer clears the flag, which holds
				// doInBackground open until about two seconds have passed.
				while(isProgressDialogShown){}				
				uploadCheckerTimer.cancel();
			} catch (Exception e){
				
			}
			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			try {
				// dismissDialog throws if the dialog was never shown through showDialog, so the
				// exception is swallowed to make sure navigation still happens.
				dismissDialog(IDD_BLOCK_CONTACT);
				uploadCheckerTimerTask.cancel();
			} catch (Exception e) {	}
			ContactsPack.startDefaultActivity();
		}
	}
    
    /**
     * Deletes the contact off the UI thread with no minimum display time, then dismisses the
     * progress dialog and returns to the default screen.
     */
    private class DeleteContactTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected Long doInBackground(Integer... params) {
			long totalSize = 0;
			VPHOContactManager.getInstance().deleteContact(mCurContact.getVname());
			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// Wrapped in try for the same reason as the block task's dismissal, so
			// ContactsPack.startDefaultActivity always runs.
			try {
				dismissDialog(IDD_DELETE_CONTACT);
			} catch (Exception e) {	}
			ContactsPack.startDefaultActivity();
		}
	}
}
