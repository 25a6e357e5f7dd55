/*
 * Shows the contact list in a tab and keeps it in sync with VPHOContactManager.
 * fillLocalContactList and updateRecords build one ordered list: contacts added in the last 30
 * seconds first, then older authorized contacts, then a separator row and the pending contacts.
 * onResume registers the activity with NativeLib.setContactWindow and rebuilds the list.
 * onCallBack rebuilds it again and ends a pull to refresh started by GetDataTask. Taps, long
 * presses and buttons open dialogs or switch screens through ContactsPack.changeActivity; a block
 * request runs BlockContactTask behind a progress dialog.
 */
package com.altetia.ui.contact;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.adapter.ContactAdapter;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.util.FacebookSessionStore;
import com.altetia.util.FacebookUtil;
import com.altetia.util.Log;
import com.altetia.widget.RelativeLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with NativeLib as the contact window only between onResume and onPause, and
 * implements View.OnClickListener for the search, all-contacts and Facebook buttons.
 */
public class ContactListActivity extends ListActivity implements VPHONative,
		View.OnClickListener {


	/**
	 * List handed to the ContactAdapter constructor; both click handlers index into it, so they
	 * depend on it holding the rows the adapter shows.
	 */
	private ArrayList<Contact> contactListArray = null;
	/**
	 * Full ordered list built by fillLocalContactList or updateRecords (new, old, separator,
	 * pending) and passed to the adapter with setListItems.
	 */
	private ArrayList<Contact> globalContactListArray = null;
	private ContactAdapter contactAdapter = null;
	/**
	 * Bundle key under which onSaveInstanceState stores the ListView state.
	 */
	private static final String LIST_STATE = "listState";
	private Button btnExternalSearch = null;
	private Button btnInternalSearch = null;
	private Button btnAllContact = null;
	private Button btnContact = null;
	private Button btnFacebook = null;
	private EditText etSearch = null;
	/**
	 * Static, so saved list state outlives this instance; onResume applies it once and then clears
	 * it.
	 */
	private static Parcelable mListState = null;
	/**
	 * Progress dialog built in onCreateDialog for IDD_BLOCK_CONTACT and dismissed by
	 * BlockContactTask.onPostExecute.
	 */
	private VPHOProgressDialog blockDialog = null;
	private PullToRefreshListView mPullRefreshListView = null;

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final short IDD_PENDING_CONTACT = 101;
	private static final short IDD_BLOCK_CONTACT = 103;
	private static final short IDD_NO_INTERNET = 102;



	private static final String LOG_TAG = "VPHO:ContactListActivity";

	/**
	 * Set by BlockContactTask and cleared from the Timer thread; volatile so the waiting loop sees
	 * the other thread's write.
	 */
	public static volatile boolean isProgressDialogShown = false;


	/**
	 * Vname the open dialog acts on; set before showDialog and read by the dialog buttons and
	 * onPrepareDialog.
	 */
	private String mSelectedVName = null;


	/**
	 * Created in BlockContactTask; it cancels itself on its first run and is cancelled again in
	 * onPostExecute.
	 */
	private TimerTask uploadCheckerTimerTask = null;

	/**
	 * Picks what the keyboard's search action does: true after the cross button, false after the
	 * search button or any key-down.
	 */
	private boolean mIsExternalSearch = false;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "ContactListActivity DEBUG . . . onCreate");

		// No title for this activity
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Must come after requestWindowFeature, which Android refuses once content is set.
		setContentView(R.layout.contacts);
		// Needs the layout in place, since it looks up the widgets with findViewById.
		setupWidgets();
		getListView().setScrollingCacheEnabled(false);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start here pair with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}


	@Override
	public void onResume() {
		super.onResume();

		Log.d(LOG_TAG, "onResume");
		
		//display the tab bar
		ActiveFrame.getMe().setTabVisibility(true);
		
		// From here until onPause, NativeLib holds this activity as its contact window.
		NativeLib.setContactWindow(this);

		// The search row is shown again on each resume; dispatchKeyEvent checks whether it is
		// GONE.
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.entertextlo);
		ll.setVisibility(View.VISIBLE);

		etSearch.clearFocus();

		// Passing true forces a full rebuild even when the manager's count equals the adapter
		// count.
		updateRecords(true);

		//restore the list state
		if (mListState != null)
		{
			//Restore previous state (including selected item index and scroll position)
			getListView().onRestoreInstanceState(mListState);
		}

		// Cleared so the same saved state is not applied again on a later resume.
		mListState = null;

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Android calls this after onStart and before onResume, so onResume applies the state
		// after the list is rebuilt.
		super.onRestoreInstanceState(savedInstanceState);
		//restore the state of the ListView
		mListState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// Kept in the static field and in the bundle, so it is restored whether or not the
		// activity is recreated.
		mListState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, mListState);
	}


	/**
	 * Used when no adapter exists yet; it builds the ordered list and sets a new adapter.
	 * updateRecords repeats the same ordering for an existing adapter.
	 */
	public void fillLocalContactList()
	{
		globalContactListArray = VPHOContactManager.getInstance().
				getAuthorizedContacts();


		ArrayList<Contact> pendingContact = VPHOContactManager.getInstance().getPendingContacts();

		ArrayList<Contact> newContact = new ArrayList<Contact>();
		for(int i = 0; i< globalContactListArray.size();i++)
		{
			long curTime = System.currentTimeMillis();
			try
			{
				// getDateadded is parsed as epoch milliseconds; a null or non-numeric value throws
				// and is caught below, leaving the contact in place with isNew unchanged.
				long dateadded = Long.parseLong(globalContactListArray.get(i).getDateadded());

				// Integer division happens before Math.round, so the age is truncated to whole
				// seconds. For example, 29,999 ms gives 29 and counts as new, while 30,000 ms
				// gives 30 and counts as old.
				long resultDateTime = Math.round((curTime-dateadded)/1000);
				if(resultDateTime < 30)
				{
					//newly added
					globalContactListArray.get(i).setNew(true);
					// Removing at i shifts the next contact into i, so i is decremented to avoid
					// skipping it.
					newContact.add(globalContactListArray.get(i));
					
					//remove from the origin
					globalContactListArray.remove(i);
					
					//reset index
					i--;
				}
				else
				{
					//old
					globalContactListArray.get(i).setNew(false);
				}
			}
			catch(Exception ee)
			{
				// A contact with no usable date stays among the old contacts.
				Log.d(LOG_TAG,"VPHO:ContactListActivity"+" -- Date added is null.");
			}


		}

		//newly added on top, old ones on bottom
		if(newContact.size()>0)globalContactListArray.addAll(0, newContact);
		
		
		//combine with waiting list
		if(pendingContact.size() > 0)
		{
			//insert a waiting title
			Contact separatorContact = new Contact();
			// The separator is a Contact flagged with setSeparatorNeeded; click handlers check
			// that flag and ignore the row.
			separatorContact.setSeparatorNeeded(true);
			separatorContact.setSeparatorText(ActiveFrame.getTabContext().
					getResources().getString(R.string.contact_waiting));
			globalContactListArray.add(separatorContact);
			
			//add all the waiting contacts
			globalContactListArray.addAll(pendingContact);
		}

		// The adapter starts on an empty list and receives the full list through setListItems.
		contactListArray = new ArrayList<Contact>();
		contactAdapter = new ContactAdapter(this,R.layout.relativelo,contactListArray);
		
		contactAdapter.setListItems(globalContactListArray);
		
		setListAdapter(contactAdapter);
	}

	private void setupWidgets() {

		etSearch = (EditText)findViewById(R.id.entertext);
		// The search field may be absent from the layout, and every use of it is guarded.
		if(etSearch != null)
		{
			//add listener to detect search button is pressed
			etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			etSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;

					// Search, Next and Done from the keyboard are all handled the same way.
					if( actionId == EditorInfo.IME_ACTION_SEARCH ||
							actionId == EditorInfo.IME_ACTION_NEXT ||
							actionId == EditorInfo.IME_ACTION_DONE) {

						// After the cross button sets mIsExternalSearch, the keyboard action opens
						// the add-friends screen instead of filtering.
						if(mIsExternalSearch)
						{
							//external search when click on the red button
							doExternalSearch();
						}
						else
						{
							//internal search by pressing the Search button
							doInternalSearch();

							mIsExternalSearch =false;

							//hide the keyboard
							InputMethodManager imm = (InputMethodManager)getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
						}


						// Returning true consumes the action, so the keyboard does not apply its
						// default handling.
						handled = true;
					}

					return handled;
				}
			});

			etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});

			etSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Filters after every edit, so the list narrows while typing without pressing
					// search.
					doInternalSearch();
				}
			}
			);

		}

		btnExternalSearch = (Button)findViewById(R.id.btwithcross);
		btnExternalSearch.setOnClickListener(this);
		
		btnInternalSearch = (Button)findViewById(R.id.search);
		btnInternalSearch.setOnClickListener(this);

		// Each tab button gets half the screen width so the two fill the row.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		btnContact = (Button)findViewById(R.id.contact_vpho);
		btnContact.setWidth(width/2);

		btnAllContact = (Button)findViewById(R.id.contact_all);
		btnAllContact.setWidth(width/2);
		btnAllContact.setOnClickListener(this);

		btnFacebook = (Button)findViewById(R.id.button_fbsync);
		// The Facebook button is optional in the layout, hence the null check.
		if(btnFacebook != null)
			btnFacebook.setOnClickListener(this);
		//hide the title bar
		((RelativeLayout)findViewById(R.id.titleLay)).setVisibility(View.GONE);

		View mainLayout = findViewById(android.R.id.tabhost);

		// The soft-keyboard listener can only be attached when the tab host is a
		// RelativeLayoutSKB.
		if(mainLayout instanceof com.altetia.widget.RelativeLayoutSKB) {
			((RelativeLayoutSKB) mainLayout).
			setSoftKeyboardShownListener(new SoftKeyboardShownListener() {
				@Override
				public void onSoftKeyboardShown(boolean isShowing) {
				}
			});
		}

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// The spinner does not stop when GetDataTask finishes; onCallBack calls onRefreshComplete
		// after the download arrives.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Do work to refresh the list here.
				new GetDataTask().execute();
			}


		});
		// Long presses go to longClickList, which shows the reinvite, block or rename menu.
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(longClickList);





	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		case R.id.btwithcross:
			etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

			// Keeps the keyboard's search action on the external path until the search button or a
			// key-down resets it.
			mIsExternalSearch = true;

			doExternalSearch();
			break;

		case R.id.search:
			// Only resets the mode; filtering already happens in the text watcher.
			mIsExternalSearch = false;

			break;

		case R.id.contact_all:
			
			//hide the keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			// The intent uses the parent as context, and ContactsPack.changeActivity swaps the
			// screen under the given tag.
			Intent toAllContact = new Intent(getParent(), PhoneContactActivity.class);
			ContactsPack.changeActivity("ALLCONTACTACTIVITY", toAllContact);

			break;

		case R.id.button_fbsync:
			// Without a connection the no-internet dialog appears, skipped while the activity is
			// finishing.
			if(NativeLib.isInternetAvailable())
			{
				doFacebookSync();
			}
			else
			{
				if (!isFinishing()) showDialog(IDD_NO_INTERNET);	
			}
			break;
		}
	}


	/**
	 * With no valid session, login starts. With a valid session whose user id contains "error",
	 * the stored session is cleared and a toast is shown. retrieveContactToSync runs in every
	 * case.
	 */
	protected void doFacebookSync() {
		//if session is not valid, then force user to login first
		if(!FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook().isSessionValid())
		{
			FacebookUtil.getMe(ActiveFrame.getTabContext()).
			loginAndGetUserId(ActiveFrame.getTabContext(), ActiveFrame.getMe());
		}
		else
		{
			if(FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebookUserId()
					.contains("error"))
			{
				FacebookSessionStore.clear(ActiveFrame.getTabContext(), 
						FacebookUtil.getMe(ActiveFrame.getTabContext()).getFacebook());

				Toast.makeText(ActiveFrame.getTabContext(), 
						getResources().getString(R.string.errorfbconnect), Toast.LENGTH_LONG).show();
			}
		}

		VPHOContactManager.getInstance().retrieveContactToSync(false, true);
	}


	protected void doBlockContact(String vName) {
		//which vname is to be blocked
		mSelectedVName = vName;
		
		// Showing the dialog is what starts the block, since onPrepareDialog launches
		// BlockContactTask.
		if (!isFinishing()) showDialog(IDD_BLOCK_CONTACT);	
	}

	private void doRenameContact(Contact contact){

		// The rename screen reads the vname and the from-contact-list flag from these extras.
		Intent intent = new Intent(this.getParent(), ContactChangeNameActivity.class);
		Bundle bundle = new Bundle();
		//passing data to the rename activity
		bundle.putString("EXTRA_VNAME", contact.getVname());
		//come from contact list activity
		bundle.putBoolean("EXTRA_FROM_CONTACT_LIST", true);
		intent.putExtras(bundle);
		ContactsPack.changeActivity("EDITCONTACTNAMEACTIVITY", intent);

	}





	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// List positions are one ahead of contactListArray indices, so position 1 selects the
		// first contact.
		if (position < 0 || position > contactListArray.size()) return;

		Contact contact = contactListArray.get(position-1);

		if(!contact.isSeparatorNeeded()) {

			mSelectedVName = contact.getVname();

			//begin checking invitation status
			if( contact.getFlags() == 1 )
			{

				if (!isFinishing()) showDialog(IDD_PENDING_CONTACT);	
			}
			else
			{
				//if the click happen soon after the search, search editor is still displayed
				//so hiding it if it is happening
				InputMethodManager imm = (InputMethodManager)getSystemService(ListActivity.INPUT_METHOD_SERVICE);
				// Hides the keyboard, which can still be up if the tap comes right after a search.
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

				Intent intent = new Intent(this.getParent(), ContactProfileActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("EXTRA_VNAME", contact.getVname());
				intent.putExtras(bundle);
				ContactsPack.changeActivity("CONTACTPROFILEACTIVITY", intent);

			}
		}		
	}

	//handling back key to popup the search field

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		boolean rc = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// Any key-down returns the keyboard action to internal filtering.
			mIsExternalSearch = false;
			{
				LinearLayout ll = (LinearLayout)this.findViewById(R.id.entertextlo);
				// If the search row is hidden, the first key-down restores it, the title
				// background and the cross button, and consumes the event.
				if(ll != null && ll.getVisibility() == View.GONE )
				{
					ll.setVisibility(View.VISIBLE);

					LinearLayout ll1 = (LinearLayout)this.findViewById(R.id.titlelo);
					if(ll1 != null) ll1.setBackgroundResource(R.drawable.contactlist);


					Button bt = (Button)findViewById(R.id.btwithcross);
					if(bt != null) bt.setVisibility(View.VISIBLE);
					return true;
				}
				// check if back key is pressed

				else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
						event.getRepeatCount() == 0)
				{
					return rc;
				}
			}
		}
		rc=super.dispatchKeyEvent(event);
		return rc;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this once per id and reuses the result, so each dialog is built only once.
		Dialog rc = null;

		switch(id) {

		case IDD_PENDING_CONTACT:
			final VPHODialog pendingBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			rc = pendingBuilder;
			pendingBuilder.setTitle(getResources().getString(R.string.addcontact));
			pendingBuilder.setDescription(getResources().getString(R.string.uhavenotaccepted));

			pendingBuilder.setPositiveButton(R.string.accept, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting and ignoring both change the manager's lists, so
					// updateRecords(true) rebuilds the view.
					VPHOContactManager.getInstance().acceptContactInvitation(mSelectedVName);
					updateRecords(true);
					pendingBuilder.dismiss();
				}
			});
			pendingBuilder.setNegativeButton(R.string.later, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingBuilder.cancel();
				}
			});

			pendingBuilder.setNeutralButton(R.string.ignore, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VPHOContactManager.getInstance().rejectContactInvitation(mSelectedVName);
					updateRecords(true);
					pendingBuilder.dismiss();
				}
			});
			// Not cancelable, so the dialog closes only through one of its three buttons.
			pendingBuilder.setCancelable(false);

			break;
		case IDD_BLOCK_CONTACT:
			
			String bl = getResources().getString(R.string.blocking_contact);
			// Stored in blockDialog, but BlockContactTask closes it by id through dismissDialog.
			blockDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			blockDialog.setMessage(bl);

			rc = blockDialog;
			break;
		case IDD_NO_INTERNET:
			final VPHODialog alertInternetBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			alertInternetBuilder.setTitle(getResources().getString(R.string.problemhappen));

			alertInternetBuilder.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertInternetBuilder.cancel();
				}
			});

			// Unlike the pending dialog, this one can be dismissed with back.
			alertInternetBuilder.setCancelable(true);
			alertInternetBuilder.setDescription(getResources().getString(R.string.makesureinternet));

			rc = alertInternetBuilder;
			break;
		}


		return rc;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		// Runs on every showDialog, including reuses of the cached dialog. An AsyncTask can
		// execute only once, so each block gets a new task.
		case IDD_BLOCK_CONTACT:
			BlockContactTask mGlobalTask = new BlockContactTask();
			mGlobalTask.setVName(mSelectedVName);
			mGlobalTask.execute(2);
			break;
		}

		super.onPrepareDialog(id, dialog);
	}

	private void doExternalSearch() {

		//hide the keyboard
		if(etSearch != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}

		// The search text is not passed along; only the keyboard is hidden before switching
		// screens.
		Intent intent = new Intent().setClass(this.getParent(), AddFriendsActivity.class);
		ContactsPack.changeActivity("ADDFRIENDS", intent);
	}

	private void doInternalSearch() {


		// The text watcher can fire before onResume creates the adapter, hence the null checks.
		if(contactAdapter != null && etSearch != null)
		{
			CharSequence filter = etSearch.getText();
			// Filter.filter works asynchronously and publishes its results to the adapter later.
			contactAdapter.getFilter().filter(filter);
		}

	}

	/**
	 * The method only posts work, so it can be called from background threads such as
	 * BlockContactTask. The synchronized lock covers the posting, not the rebuild on the UI
	 * thread.
	 */
	public synchronized void updateRecords(final boolean contactlistchanged)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				if(contactAdapter != null)
				{

					// It rebuilds when the manager's count differs from the adapter count or when
					// forced. Otherwise it only calls notifyDataSetChanged.
					if(VPHOContactManager.getInstance().getContactListSize(null)!= contactAdapter.getCount() || contactlistchanged){

						globalContactListArray = VPHOContactManager.getInstance().getAuthorizedContacts();

						ArrayList<Contact> pendingContact = VPHOContactManager.getInstance().getPendingContacts();

						// move those newly added contact to top of the list
						ArrayList<Contact> newContact = new ArrayList<Contact>();
						for(int i = 0; i< globalContactListArray.size();i++)
						{
							//  check if added less than 30 seconds before
							long curTime = System.currentTimeMillis();
							try
							{
								// Same 30-second rule as fillLocalContactList: the age is
								// truncated to whole seconds, and contacts under 30 move to the
								// top.
								long dateadded = Long.parseLong(globalContactListArray.get(i).getDateadded());

								long resultDateTime = Math.round((curTime-dateadded)/1000);
								if(resultDateTime < 30)
								{
									//newly added
									globalContactListArray.get(i).setNew(true);
									newContact.add(globalContactListArray.get(i));
									
									//remove from the origin
									globalContactListArray.remove(i);
									
									//reset index
									i--;
								}
								else
								{
									//old
									globalContactListArray.get(i).setNew(false);
								}
							}
							catch(Exception ee)
							{
								Log.d(LOG_TAG,"VPHO:ContactListActivity"+" -- Date added is null.");
							}

						}
						
						if(newContact.size()>0)globalContactListArray.addAll(0, newContact);
						
						
						//combine with waiting list
						if(pendingContact.size() > 0)
						{
							//insert a waiting title
							Contact separatorContact = new Contact();
							separatorContact.setSeparatorNeeded(true);
							separatorContact.setSeparatorText(ActiveFrame.getTabContext().
									getResources().getString(R.string.contact_waiting));
							globalContactListArray.add(separatorContact);
							
							//add all the waiting contacts
							globalContactListArray.addAll(pendingContact);
						}


						contactAdapter.setListItems(globalContactListArray);

					}

					contactAdapter.notifyDataSetChanged();
				}
				else
				{
					// With no adapter yet, the whole list and adapter are built from scratch.
					fillLocalContactList();
				}

			}
		});


	}


	@Override
	protected void onPause() {
		super.onPause();
		// Clears the registration so the contact window is not held while the activity is hidden.
		NativeLib.setContactWindow(null);
	}

	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {

	}

	/**
	 * Called when a contact download has finished: the list is rebuilt and a pull to refresh ends.
	 */
	@Override
	public void onCallBack() {
		updateRecords(true);	
		runOnUiThread(new Runnable() {
			public void run() {
				// runOnUiThread moves onRefreshComplete to the UI thread, whatever thread
				// onCallBack runs on.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Blocks the contact, then waits at least 10 seconds before refreshing so the progress dialog
	 * stays visible.
	 */
	private class BlockContactTask extends AsyncTask<Integer, Integer, Long> 
	{
		private String vName;

		protected void setVName(String vName)
		{
			this.vName= vName;
		}
		@Override
		protected Long doInBackground(Integer... urls) {
			long totalSize = 0;
			VPHOContactManager.getInstance().blockContact(vName);

			try {
				// The flag is raised before the timer is scheduled, so the loop below cannot end
				// early.
				isProgressDialogShown = true;

				// Its first run, 10,000 ms after scheduling, clears the flag and cancels itself,
				// so the 2,000 ms period never repeats.
				uploadCheckerTimerTask = new TimerTask() {
					@Override
					public void run() {
						isProgressDialogShown = false;
						uploadCheckerTimerTask.cancel();
					}
				};

				// A daemon Timer, so its thread does not keep the process alive.
				Timer uploadCheckerTimer = new Timer(true);
				uploadCheckerTimer.scheduleAtFixedRate(uploadCheckerTimerTask, 10000,2000);


				// wait until the timer task clears the flag
				while (isProgressDialogShown) {

				}
				// The loop spins without sleeping until the timer thread clears the flag.
				uploadCheckerTimer.cancel();
			}catch (Exception e) {
			}
			// Rebuilds the list so the blocked contact's new state is shown; the rebuild is posted
			// to the UI thread.
			updateRecords(true);
			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {


		}

		@Override
		protected void onPostExecute(Long result) {
			try
			{
				// dismissDialog throws if no dialog with this id was shown, and the empty catch
				// covers that and the timer cancel.
				dismissDialog(IDD_BLOCK_CONTACT);
				uploadCheckerTimerTask.cancel();

			}
			catch(Exception e)
			{

			}
			
		}

	}

	@Override
	public Context getContext() {
		// Gives VPHONative callers this activity as the Context.
		return this;
	}


	private AdapterView.OnItemLongClickListener longClickList = new AdapterView.OnItemLongClickListener()
	{

		// Ids stored in each DialogEntry and switched on when a menu entry is chosen.
		final int IDD_REINVITE = 0;
		final int IDD_BLOCK  = 1;
		final int IDD_RENAME = 2;


		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			final VPHOListDialog alertCountryDialog = new VPHOListDialog(ActiveFrame.getTabContext()
					, R.style.Theme_Transparent);


			// The row id, not the position, is used as the index into contactListArray.
			final Contact selectedContact = contactListArray.get((int)arg3);

			//add Reinvite dialog if this contact is still waiting for approval
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();

			// Separator rows get no menu, but the press is still consumed.
			if(!selectedContact.isSeparatorNeeded())
			{
				// Flag value 2 offers reinvite; every other contact offers block. Rename is always
				// added.
				if(selectedContact.getFlags() == 2 )
				{
					customDialogEntries.add(new DialogEntry(getResources().getString(R.string.reinvite), R.drawable.list_logo_reinvite, IDD_REINVITE));
				}
				else
				{

					customDialogEntries.add(new DialogEntry(getResources().getString(R.string.block),R.drawable.list_logo_block,IDD_BLOCK));
				}


				customDialogEntries.add(new DialogEntry("Rename",R.drawable.list_logo_rename,IDD_RENAME));

				alertCountryDialog.setListEntries(new CustomDialogInfoAdapter(ContactListActivity.this, customDialogEntries));


				alertCountryDialog.setOnItemClickListener( new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(android.widget.AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// The chosen entry is found by the row id within customDialogEntries.
						DialogEntry selectedEntry = customDialogEntries.get((int) arg3);

						switch( selectedEntry.getId() )    {

						case IDD_REINVITE:
							Toast.makeText(ActiveFrame.getTabContext(), selectedContact.getFullName() + " "+
									getResources().getString(R.string.hasreinvite), Toast.LENGTH_LONG).show();
							// Reinviting sends the contact-added request through NativeLib again
							// for this vname.
							NativeLib.svpSendContactAdded(selectedContact.getVname());
							break;

						case IDD_BLOCK:
							// Blocking needs a connection; otherwise the no-internet dialog is
							// shown.
							if(NativeLib.isInternetAvailable())
							{
								Toast.makeText(ActiveFrame.getTabContext(), selectedContact.getFullName() +" "+
										getResources().getString(R.string.hasblock), Toast.LENGTH_LONG).show();
								doBlockContact(selectedContact.getVname());
							}
							else
							{
								if (!isFinishing()) showDialog(IDD_NO_INTERNET);		
							}
							break;

						case IDD_RENAME:

							doRenameContact(selectedContact);
							break;	

						}

						// The menu closes after any choice.
						alertCountryDialog.dismiss();

					}
				});
				alertCountryDialog.setCancelable(true);
				alertCountryDialog.setTitle(selectedContact.getFullName());
				alertCountryDialog.show();

			}
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	};


	/**
	 * Pull-to-refresh worker: asks the manager to fetch contacts from the server off the UI
	 * thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			// Retrieve contacts from server
			VPHOContactManager.getInstance().updateAndGetContactsFromServer();
			return new String[] {""};
		}

		@Override
		protected void onPostExecute(String[] result) {

			// The refresh ends in onCallBack, once the download has finished.

			super.onPostExecute(result);
		}
	}



}
