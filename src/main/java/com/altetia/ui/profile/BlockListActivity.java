/*
 * Lists blocked contacts and lets the user block or unblock them, with each network step gated on
 * internet availability. A pending block arrives as a vname stored in config under
 * EXTRA_VNAME_TO_BLOCK. onResume reads it and shows the block progress dialog, and onPrepareDialog
 * starts the matching AsyncTask each time a progress dialog is shown. Unblocking runs list tap,
 * confirmation dialog, progress dialog, then UnBlockContactTask. Each task calls the contact
 * manager, holds its dialog for about two seconds, then dismisses it and rebuilds the list on the
 * UI thread.
 */
package com.altetia.ui.profile;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.ContactAdapter;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BlockListActivity extends ListActivity implements View.OnClickListener {

	private static final String LOG_TAG = "VPHO:" + BlockListActivity.class.getSimpleName();

	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog both switch on these values.
	 */
	private static final short IDD_SHOW_DIAlOG = 1;
	private static final short IDD_CONTACT_EMPTY = 2;
	private static final short IDD_CONTACT_BLOCK = 3;
	private static final short IDD_CONTACT_UNBLOCKED = 4;
	private static final short ERRORCODE_INTERNETNOTAVAILABLE = 5;

	private ArrayList<Contact> contactListArray = null;
	private ContactAdapter contactAdapter = null;

	private Button btnAddBlackList = null;

	/**
	 * Contact from the last list tap; the confirmation title and UnBlockContactTask both read it.
	 */
	private Contact mContact = null;

	private VPHOProgressDialog blockContactDialog;
	private VPHOProgressDialog unBlockContactDialog;
	/**
	 * Vname waiting to be blocked; an empty string means no block is pending.
	 */
	private String mVName = "";

	private TimerTask uploadCheckerTimerTask;
	/**
	 * Shared by both tasks: set true before the wait and cleared by the timer thread. Volatile
	 * lets the background loop see that change.
	 */
	public static volatile boolean isProgressDialogShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blacklist);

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
	protected void onResume() {
		super.onResume();

		// Rebuilt on every resume so the list reflects the manager's current blocked contacts.
		fillLocalContactList();

		mVName = VPHOConfigManager.getConfigString(this,
				"EXTRA_VNAME_TO_BLOCK", "");

		try {

			// Drops the block dialog this screen has cached. Failures are ignored because there may
			// be none.
			removeDialog(IDD_CONTACT_BLOCK);

		} catch (Exception e) {

		}

		// Showing this dialog is what starts BlockContactTask, through onPrepareDialog, so only a
		// non-empty pending vname leads to a block.
		if (mVName.length() > 0 && !isFinishing()) {
			showDialog(IDD_CONTACT_BLOCK);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.blacklist_add) {

			// Adding needs a connection and at least one approved contact; otherwise an error
			// dialog is shown instead of the chooser.
			if (NativeLib.isInternetAvailable()) {

				if (!VPHOContactManager.getInstance().isApprovedContactAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_CONTACT_EMPTY);
					}
				} else {
					doMenuChooseVphoContact();
				}

			} else {
				if (!isFinishing()) {
					showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
				}
			}
		}
	}

	private void setupWidgets() {

		this.btnAddBlackList = (Button) this.findViewById(R.id.blacklist_add);
		this.btnAddBlackList.setOnClickListener(this);
	}

	private void doMenuChooseVphoContact() {
		Intent chooseContact = new Intent(getParent(), BlockContactActivity.class);
		ProfilePack.changeActivity("SHOW_CHOOSEBLACKLIST", chooseContact);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the stored vname on every pause keeps the next resume from reopening the block
		// dialog unless a new vname is stored.
		cleanSharedPreferences();
	}

	private void cleanSharedPreferences() {
		VPHOConfigManager.setConfig(ActiveFrame.getTabContext(), "EXTRA_VNAME_TO_BLOCK", "");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only positions within the list pass; with 3 contacts that is 0 to 2, and any other tap
		// is ignored.
		if (position >= 0 && position <= contactListArray.size() - 1) {
			mContact = contactListArray.get(position);
			if (!isFinishing()) {
				showDialog(IDD_SHOW_DIAlOG);
			}
		}
	}

	private void doUnblockContact() {

		if (NativeLib.isInternetAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_CONTACT_UNBLOCKED);
			}
		} else {
			if (!isFinishing()) {
				showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == IDD_SHOW_DIAlOG) {
			((VPHODialog) dialog).setTitle(getResources().getString(R.string.remove) + " " + mContact.getFullName());
			super.onPrepareDialog(id, dialog);
		} else if (id == IDD_CONTACT_BLOCK) {
			// Every show of a progress dialog runs one task. The argument 2 is never read by
			// either task.
			BlockContactTask reloadTask = new BlockContactTask();
			reloadTask.execute(2);

		} else if (id == IDD_CONTACT_UNBLOCKED) {
			UnBlockContactTask removeTask = new UnBlockContactTask();
			removeTask.execute(2);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case IDD_SHOW_DIAlOG:

			final VPHODialog pendingDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			pendingDialog.setTitle(getResources().getString(R.string.remove));
			pendingDialog.setDescription(getResources().getString(R.string.areusuretoremove));
			pendingDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doUnblockContact();
					pendingDialog.dismiss();
				}
			});
			pendingDialog.setNegativeButton(R.string.no, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pendingDialog.dismiss();
				}
			});
			pendingDialog.setCancelable(false);
			pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Removing on dismiss makes the next show build the dialog again.
					removeDialog(IDD_SHOW_DIAlOG);
				}
			});

			dialog = pendingDialog;
			break;
		case IDD_CONTACT_EMPTY:
			final VPHODialog emptyDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			emptyDialog.setTitle(getResources().getString(R.string.sorry));
			emptyDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					emptyDialog.dismiss();
				}
			});
			emptyDialog.setCancelable(false);
			emptyDialog.setDescription(getResources().getString(R.string.nocontact));

			dialog = emptyDialog;
			break;
		case IDD_CONTACT_BLOCK:
			String message = getResources().getString(R.string.blocking_contact);
			// Kept in fields; the tasks close these through dismissDialog by id.
			blockContactDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			blockContactDialog.setMessage(message);
			dialog = blockContactDialog;
			break;
		case IDD_CONTACT_UNBLOCKED:
			String msg = getResources().getString(R.string.unblocking_contact);
			unBlockContactDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			unBlockContactDialog.setMessage(msg);
			dialog = unBlockContactDialog;
			break;
		case ERRORCODE_INTERNETNOTAVAILABLE:
			final VPHODialog alertInternetDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = alertInternetDialog;
			alertInternetDialog.setTitle(getResources().getString(R.string.problemhappen));
			alertInternetDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alertInternetDialog.dismiss();
				}
			});
			// Unlike the other dialogs here, this alert can be closed with the back key.
			alertInternetDialog.setCancelable(true);
			alertInternetDialog.setDescription(getResources().getString(R.string.makesureinternet));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Posts the rebuild to the UI thread so the tasks' callbacks can call it. fillLocalContactList
	 * installs a new adapter, and notifyDataSetChanged then refreshes that one.
	 */
	public synchronized void reloadContactList() {
		runOnUiThread(new Runnable() {
			public void run() {
				fillLocalContactList();
				if (contactAdapter != null) {
					contactAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Each call fetches the blocked contacts again and replaces the list adapter; the empty list
	 * passed to the constructor is swapped out by setListItems.
	 */
	private void fillLocalContactList() {
		contactListArray = VPHOContactManager.getInstance().getBlockedContacts();
		contactAdapter = new ContactAdapter(this, R.layout.relativelo, new ArrayList<Contact>());
		contactAdapter.setListItems(contactListArray);
		setListAdapter(contactAdapter);
	}

	/**
	 * On a background thread, blocks mVName through the manager and clears the stored vname. It
	 * then waits about two seconds before onPostExecute closes the progress dialog and reloads the
	 * list.
	 */
	private class BlockContactTask extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected Long doInBackground(Integer... params) {

			// block contact
			VPHOContactManager.getInstance().blockContact(mVName);

			cleanSharedPreferences();

			try {
				isProgressDialogShown = true; // set this variable to true
				// before waiting.

				uploadCheckerTimerTask = new TimerTask() {

					@Override
					public void run() {
						isProgressDialogShown = false;
						uploadCheckerTimerTask.cancel();
					}
				};

				Timer uploadCheckerTimer = new Timer(true);
				// The daemon timer first fires after 2000 ms; its task clears the flag and cancels
				// itself, which ends the loop below.
				uploadCheckerTimer.scheduleAtFixedRate(uploadCheckerTimerTask, 2000, 2000);

				// Spins on the volatile flag until the timer thread clears it.
				while (isProgressDialogShown) {
					// Do nothing, just waiting
				}
				uploadCheckerTimer.cancel();
			} catch (Exception ex) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {

			try {
				// Errors from dismissing or cancelling are ignored, and the list is reloaded
				// either way.
				dismissDialog(IDD_CONTACT_BLOCK);
				uploadCheckerTimerTask.cancel();
			} catch (Exception e) {
			}

			// reload contact list
			reloadContactList();
		}

	}

	/**
	 * Follows the same wait-and-reload steps as BlockContactTask, but unblocks the vname of
	 * mContact, the contact tapped in the list.
	 */
	private class UnBlockContactTask extends AsyncTask<Integer, Integer, Long> {

		@Override
		protected Long doInBackground(Integer... params) {

			VPHOContactManager.getInstance().unblockContact(mContact.getVname());

			try {
				isProgressDialogShown = true; // set this variable to true
				// before waiting.

				uploadCheckerTimerTask = new TimerTask() {

					@Override
					public void run() {
						isProgressDialogShown = false;
						uploadCheckerTimerTask.cancel();
					}
				};

				Timer uploadCheckerTimer = new Timer(true);
				uploadCheckerTimer.scheduleAtFixedRate(uploadCheckerTimerTask, 2000, 2000);

				while (isProgressDialogShown) {
					// Do nothing, just waiting
				}
				uploadCheckerTimer.cancel();
			} catch (Exception ex) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {

			try {
				dismissDialog(IDD_CONTACT_UNBLOCKED);
				uploadCheckerTimerTask.cancel();
			} catch (Exception e) {
			}

			// reload contact list
			reloadContactList();
		}

	}
}
