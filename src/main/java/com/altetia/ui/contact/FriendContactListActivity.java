/*
 * Shows the contacts of one user, named by the EXTRA_VNAME extra. Each onResume deletes the
 * previous friends_contacts.txt and shows a progress dialog. Preparing that dialog starts
 * GetContactTask, which asks VPHOContactManager for an async fetch into that file and then waits
 * until the static flag isProgressDialogShown goes false. NotifyRoutine, the VPHONative callback
 * this activity registers through NativeLib while resumed, either parses the file and fills the
 * list on the UI thread or shows an error when the file is absent; a timer also clears the flag
 * after ten seconds. Tapping a row the contact manager does not know adds it as a candidate and
 * opens the candidate profile inside ContactsPack.
 */
package com.altetia.ui.contact;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.ui.viewholder.BaseContactViewHolder;
import com.altetia.ui.viewholder.ContactViewHolder;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class FriendContactListActivity extends ListActivity implements
		VPHONative, View.OnClickListener {

	private static final String LOG_TAG = "VPHO:FriendContactListActivity";

	private static final short IDD_PROGRESS_DIALOG = 2;

	private static final short ERROR_CANNOTRETRIEVE = 3;

	/**
	 * Static, so the list and adapter are shared across instances and outlive the activity;
	 * fillData clears and refills the list on each load.
	 */
	private static ArrayList<Contact> mFriendContactList = new ArrayList<Contact>();
	private static ContactAdapter mFriendContactListAdapter = null;

	private Button btnWhatToDo = null;
	private Button btnFriendContact = null;
	private VPHOProgressDialog pdLoad = null;

	/**
	 * Polled by GetContactTask: set true when the fetch starts, and cleared by NotifyRoutine when
	 * it finds the file or by the timer.
	 */
	public static volatile boolean isProgressDialogShown = false;
	private TimerTask uploadCheckerTimerTask;

	private String mVName = "";
	private String mFilePath = "";
	private String[] mFriendContactsList;
	/**
	 * Result of GetContactTask: 0 until the timer first fires, which sets it to -1; nothing here
	 * resets it.
	 */
	private long totalSize = 0;
	private Contact mCurContact = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "FriendContactListActivity DEBUG onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friendscontact);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			mVName = extras.getString("EXTRA_VNAME");
			// setupWidgets and the whattodo button read mCurContact, so this screen expects
			// EXTRA_VNAME to name a contact the manager already knows.
			mCurContact = VPHOContactManager.getInstance().getContactByVName(
					mVName);
		}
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

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume " + mVName);
		// The friend_contact_list config key holds the shown vname while resumed and is reset to
		// empty in onPause.
		VPHOConfigManager.setConfigString(ActiveFrame.getTabContext(),
				"friend_contact_list", mVName);
		NativeLib.setFriendContactListWindow(this);
		mFilePath = VPHOConstant.VPHOPrivateDir + "/"
				+ "friends_contacts.txt";
		// Deleting the old file first means NotifyRoutine finds a file only if this fetch wrote a
		// new one.
		File file = new File(mFilePath);
		if (file.exists()) {
			file.delete();
		}
		// Showing the dialog triggers onPrepareDialog, which starts the fetch; a finishing
		// activity skips both.
		if (!this.isFinishing())
			showDialog(IDD_PROGRESS_DIALOG);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.whattodo:
			// Open and show ContactProfileActivity
			doShowContactProfileActivity();
			break;
		default:
			break;
		}
	}

	private void doShowContactProfileActivity() {
		Intent intent = new Intent(getParent(),
				ContactProfileActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_VNAME", mCurContact.getVname());
		intent.putExtras(bundle);
		// Opens the profile as a child screen of ContactsPack; nothing happens if no ContactsPack
		// is registered.
		ContactsPack.changeActivity(ContactsPack.Actions.SHOW_CONTACT_PROFILE, intent);		
	}

	private void setupWidgets() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		btnWhatToDo = (Button) findViewById(R.id.whattodo);
		btnFriendContact = (Button) findViewById(R.id.friend_contact);
		// Each button gets half the display width so the two sit side by side.
		btnWhatToDo.setWidth(width / 2);
		btnFriendContact.setWidth(width / 2);
		btnWhatToDo.setOnClickListener(this);
		btnWhatToDo.setText(String.format(getResources().getString(
				R.string.whattodo_title), mCurContact.getLastName()));
		btnFriendContact.setText(String.format(ActiveFrame.getTabContext()
				.getResources().getString(R.string.friendcontact_title),
				mCurContact.getLastName()));
	}
	
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {

		// onPrepareDialog runs on every showDialog, not only the first, so each onResume starts a
		// fresh GetContactTask.
		case IDD_PROGRESS_DIALOG: {
			GetContactTask task = new GetContactTask();
			task.execute(Integer.valueOf(IDD_PROGRESS_DIALOG));
			break;
		}
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}	

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause");
		NativeLib.setFriendContactListWindow(null);
		VPHOConfigManager.setConfigString(ActiveFrame.getTabContext(),
				"friend_contact_list", "");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case IDD_PROGRESS_DIALOG: {
			String strMsg = getResources().getString(R.string.msg_loading);
			// pdLoad keeps a reference to the cached progress dialog.
			dialog = pdLoad = new VPHOProgressDialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			pdLoad.setMessage(strMsg);
			break;
		}
		case ERROR_CANNOTRETRIEVE: {
			VPHODialog errorDialog = new VPHODialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = errorDialog;
			errorDialog.setTitle(getResources().getString(
					R.string.problemhappen));
			errorDialog.setNegativeButton(R.string.ok,
					new android.view.View.OnClickListener() {
						public void onClick(View v) {
							errorDialog.cancel();
						}
					});
			errorDialog.setCancelable(true);
			errorDialog.setDescription(ActiveFrame.getTabContext()
					.getResources()
					.getString(R.string.friend_cannotretrieve));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes the static list directly, which matches the adapter because both wrap
		// the same list.
		Contact contactOnPosition = mFriendContactList.get(position);
		// Check if this contact is added to Candidate already. if not, put it
		// to candidate
		if (VPHOContactManager.getInstance().getContactByVName(
				contactOnPosition.getVname()) == null) {
			VPHOContactManager.getInstance().addCanditate(contactOnPosition);
			Intent intent = new Intent().setClass(getParent(),
					CandidateProfileActivity.class);
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			ContactsPack.changeActivity(ContactsPack.Actions.SHOW_CANDIDATE_PROFILE, intent);
		}
	}

	@Override
	public void onCallBack() {

	}

	@Override
	public void NotifyRoutine(int uparam, int msg, int pcall, int param) {
		Log.d(LOG_TAG, "NotifyRoutine updating friend contact list");
		// The parameters are not used; the result depends only on whether the file exists. View
		// work is posted with runOnUiThread. If parsing returns null, the flag is still cleared
		// and the list stays as it was.
		File file = new File(mFilePath);
		if (file.exists()) {
			mFriendContactsList = VPHOContactManager.getInstance()
					.getFriendContactsFromFile(mFilePath);
			isProgressDialogShown = false;
			if (mFriendContactsList != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						fillData();
					}
				});
			}
		} else {
			Log.d(LOG_TAG, "VPHO:FriendContactListActivity" + "File does not exist");
			// With no file, the progress dialog is dismissed and ERROR_CANNOTRETRIEVE shown; the
			// flag is not cleared here, so the background wait ends only when the timer fires.
			runOnUiThread(new Runnable() {
				public void run() {
					dismissDialog(IDD_PROGRESS_DIALOG);
					if (!FriendContactListActivity.this.isFinishing())
						showDialog(ERROR_CANNOTRETRIEVE);
				}
			});
		}
	}

	private void fillData() {
		mFriendContactList.clear();
		// Index 0 is skipped as a header line; each later line is split on tabs and fields 0 to 14
		// are read (0 vname, 1 vnumber, through 14 flags).
		for (int i = 1; i < mFriendContactsList.length; i++) {
			String[] contactData = mFriendContactsList[i].split("\\t");
			// Keeps a row only when its flags field parses to 0 or 32 and its vname differs from
			// the owner's; for example a row with flags "32" and another user's vname is kept,
			// while flags "1" drops it.
			if ((StringUtil.stringToInteger(contactData[14]) == 0 || StringUtil
					.stringToInteger(contactData[14]) == 32)
					&& 
					!VPHOContactManager.getInstance().getOwnerVName().equals(contactData[0])	) {
				Contact curContact = new Contact();
				curContact.setVname(contactData[0]);
				curContact.setVnumber(contactData[1]);
				curContact.setFirstName(contactData[2]);
				curContact.setLastName(contactData[3]);
				curContact.setEMail(contactData[4]);
				curContact.setCountry(contactData[5]);
				curContact.setState(contactData[6]);
				curContact.setCity(contactData[7]);
				curContact.setBirthday(contactData[8]);
				curContact.setGender(contactData[9]);
				curContact.setHomePhone(contactData[10]);
				curContact.setOfficePhone(contactData[11]);
				curContact.setMobilePhone(contactData[12]);
				curContact.setLastPicture(contactData[13]);
				curContact.setFlags(StringUtil.stringToInteger(contactData[14]));
				mFriendContactList.add(curContact);
			}
		}
		// Sorted by Contact's natural order; a new adapter is set on every fill, so the list view
		// shows the fresh contents.
		Collections.sort(mFriendContactList);
		mFriendContactListAdapter = new ContactAdapter(this, mFriendContactList);
		setListAdapter(mFriendContactListAdapter);
		mFriendContactListAdapter.notifyDataSetChanged();
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Rows use the BaseContactViewHolder layout; recycled views keep their ContactViewHolder in
	 * the view tag, so a row is inflated only when convertView is null.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> {
		private Context mContext = null;
		private ArrayList<Contact> mContactList;

		public ContactAdapter(Context context, int textViewResourceId,
				ArrayList<Contact> items) {
			super(context, textViewResourceId, items);
			mContext = context;
			mContactList = items;
		}

		public LayoutInflater getInflater() {
			return mContext == null ? null
					: (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public ContactAdapter(Context context, ArrayList<Contact> items) {
			this(context, BaseContactViewHolder.getResourceId(), items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				view = getInflater().inflate(
						BaseContactViewHolder.getResourceId(), null);
				ContactViewHolder holder = new ContactViewHolder(view);
				view.setTag(holder);
			}

			final ContactViewHolder holder = (ContactViewHolder) view.getTag();
			final Contact rowData = mContactList.get(position);

			if (rowData != null && holder != null) {
				holder.setUserName(rowData.getFullName());
				// The vname slot shows the value Country.getCountry returns for the contact's
				// country field.
				holder.setVName(Country.getCountry(rowData.getCountry()));
				holder.setPhoto(rowData.getLastPictureBitmap());
				// Contacts the manager already knows show the logo badge on the number view; for
				// the others it is set to GONE, which takes it out of the layout.
				if (VPHOContactManager.getInstance().getContactByVName(
						rowData.getVname()) != null) {
					holder.getViewNumber().setVisibility(View.VISIBLE);
					holder.getViewNumber().setText("");
					holder.getViewNumber().setBackgroundResource(R.drawable.vphologo);
				} else
					holder.getViewNumber().setVisibility(View.GONE);
			}

			return view;
		}
	}

	private class GetContactTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected Long doInBackground(Integer... params) {
			// Set on the background thread, after which the loop below spins until NotifyRoutine
			// or the timer clears it; the field is volatile so that change is seen.
			isProgressDialogShown = true;
			VPHOContactManager.getInstance().getFriendContactAsync(mFilePath,
					mVName);
			try {
				// The first run, 10000 ms after scheduling, clears the flag, sets totalSize to -1
				// and cancels itself, so the 2000 ms period never repeats. If no callback ever
				// arrives, the wait ends about 10 s after the fetch starts.
				uploadCheckerTimerTask = new TimerTask() {
					public void run() {
						isProgressDialogShown = false;
						totalSize = -1;
						cancel();
					}
				};

				Timer uploadCheckerTimer = new Timer(true);
				uploadCheckerTimer.scheduleAtFixedRate(
						uploadCheckerTimerTask, 10000, 2000);
				while (isProgressDialogShown);
				// Cancelling the Timer stops its daemon thread once the wait is over.
				uploadCheckerTimer.cancel();
			} catch (Exception e) {
			}
			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {
			// dismissDialog throws when the dialog was never shown; that exception is ignored
			// here.
			try {
				dismissDialog(IDD_PROGRESS_DIALOG);
			} catch (Exception e) {
			}
		}
	}
}
