/*
 * Shows the device phone book as a filterable list and routes taps to contact profiles, an
 * add-friends screen or an invite dialog. Each resume registers the activity with NativeLib and
 * calls updateRecords, which loads contacts from VPHOPhoneBookManager into the static
 * allContactListArray. It hands a cloned Vector to the adapter, while clicks index into the
 * original. Typing filters the adapter, and the cross button switches search to AddFriendsActivity
 * through ContactsPack. A long press on a contact without a vName opens a tell-friend dialog, and
 * the list scroll state survives recreation through the static mListState.
 */
package com.altetia.ui.contact;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.AllContactAdapter;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.DialogEntry;
import com.altetia.bean.PhoneBookContact;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOPhoneBookManager;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.util.EMailUtil;
import com.altetia.util.Log;
import com.altetia.util.SmsUtil;
import com.altetia.widget.RelativeLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.util.ArrayList;
import java.util.Vector;

public class PhoneContactActivity extends ListActivity implements OnClickListener {
	private static final String LOG_TAG = "VPHO:PhoneContactActivity";

	/**
	 * Bundle key for the ListView's own saved state, written in onSaveInstanceState and read back
	 * in onRestoreInstanceState.
	 */
	private static final String LIST_STATE = "phoneContactListState";
	private static final short IDD_TELL_FRIEND = 110;
	private static final short IDD_TELL_FRIEND_BY_SMS = 113;

	/**
	 * Static, so both arrays outlive any single instance; updateRecords sets allContactListArray,
	 * and globalAllContactListArray is its clone given to the adapter's setListItems.
	 */
	private static Vector<PhoneBookContact> globalAllContactListArray = null;
	private static Vector<PhoneBookContact> allContactListArray = null;
	/**
	 * Pending list state: set by onRestoreInstanceState or onSaveInstanceState, applied and
	 * cleared on the next onResume.
	 */
	private static Parcelable mListState = null;

	private Button btnExternalSearch = null;
	private Button btnInternalSearch = null;
	private Button btnContactList = null;
	private Button btnAllContactList = null;
	private EditText etSearch = null;

	private AllContactAdapter allContactAdapter = null;

	private String mVname = null;
	/**
	 * Set by a long press just before IDD_TELL_FRIEND is shown; onPrepareDialog builds the dialog
	 * title from it.
	 */
	private String mNameFromPhoneBook = null;
	/**
	 * Index into allContactListArray of the long-pressed contact; the dialog's SMS entry reads the
	 * invite number from it.
	 */
	private int mPosition = -1;
	/**
	 * Chooses where an editor search action goes: true sends it to AddFriendsActivity, false
	 * filters the local list.
	 */
	private boolean mIsExternalSearch = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.allcontacts);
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

		// Lets the native layer reach this window only while it is in the foreground; onPause sets
		// it back to null.
		NativeLib.setAllContactWindow(this);

		((LinearLayout) findViewById(R.id.entertextlo)).setVisibility(View.VISIBLE);
		// Called on the UI thread, so runOnUiThread runs the reload at once and the adapter is set
		// before the saved list position is restored below.
		updateRecords(true);
		if (mListState != null) {
			getListView().onRestoreInstanceState(mListState);
		}
		// Cleared so a later resume without a newly saved state keeps the current scroll position.
		mListState = null;

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		Log.d(LOG_TAG, "onRestoreInstanceState");

		mListState = state.getParcelable(LIST_STATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		Log.d(LOG_TAG, "onSaveInstanceState");

		mListState = getListView().onSaveInstanceState();
		state.putParcelable(LIST_STATE, mListState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only resets the mode; the filtering itself happens in afterTextChanged as the text
			// changes.
			case R.id.search:
				mIsExternalSearch = false;
				break;

			case R.id.btwithcross:
				etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				// The mode persists, so later search actions from the keyboard also go to
				// AddFriendsActivity until the internal search button is pressed.
				mIsExternalSearch = true;
				doExternalSearch();
				break;
			case R.id.contact_vpho: {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before ContactsPack switches to the default contacts
				// screen.
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
				ContactsPack.startDefaultActivity();
				break;
			}
		}
	}

	private void setupWidgets() {
		btnContactList = (Button) findViewById(R.id.contact_vpho);
		btnAllContactList = (Button) findViewById(R.id.contact_all);
		btnExternalSearch = (Button) findViewById(R.id.btwithcross);
		btnInternalSearch = (Button) findViewById(R.id.search);
		btnInternalSearch.setOnClickListener(this);
		btnExternalSearch.setOnClickListener(this);
		btnContactList.setOnClickListener(this);

		// Splits the screen width between the two list-type buttons; for example, a 480 px display
		// gives each one 240 px.
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();// screen width
		btnContactList.setWidth(width / 2);
		btnAllContactList.setWidth(width / 2);

		OnItemLongClickListener onLongClick = new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The row id is used directly as the array index. Out-of-range ids return false so
				// the long press is not consumed; with 10 contacts only ids 0 to 9 pass.
				int position = (int) (arg3);
				if (position < 0 || position > allContactListArray.size() - 1)
					return false;

				PhoneBookContact selectedPhoneContact = allContactListArray.get(position);
				mVname = selectedPhoneContact.getvName();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

				// Contacts with a vName open the app's profile screen; others get the invite
				// dialog, which uses the name and position stored below.
				if (!TextUtils.isEmpty(mVname)) {

					Intent intent = new Intent(getParent(), ContactProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("EXTRA_VNAME", mVname);
					intent.putExtras(bundle);
					ContactsPack.changeActivity("CONTACTPROFILEACTIVITY", intent);

				} else {
					mNameFromPhoneBook = selectedPhoneContact.getFirstName();
					mPosition = position;

					// Showing a dialog on a finishing activity is skipped.
					if (!isFinishing())
						showDialog(IDD_TELL_FRIEND);
				}
				return true;
			}
		};

		this.getListView().setOnItemLongClickListener(onLongClick);

		etSearch = (EditText) findViewById(R.id.entertext);
		if (etSearch != null) {
			etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			etSearch.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean consumed = false;
					// Search, next and done are handled alike; any other action returns false and
					// keeps the default editor behaviour.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {

						if (mIsExternalSearch) {
							doExternalSearch();
						}
						else {
							doInternalSearch();
							mIsExternalSearch = false;
							// hide the keyboard
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
						}
						consumed = true;
					}
					return consumed;
				}

			});

			etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});
			etSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Every edit refilters, whichever search mode is active.
					doInternalSearch();
				}
			});

		}
		((RelativeLayout) findViewById(R.id.titleLay)).setVisibility(View.GONE);

		View mainLayout = findViewById(android.R.id.tabhost);
		// The listener is attached only when the tabhost view is the custom RelativeLayoutSKB.
		if (mainLayout instanceof RelativeLayoutSKB) {
			((RelativeLayoutSKB) mainLayout).setSoftKeyboardShownListener(new SoftKeyboardShownListener() {
				@Override
				public void onSoftKeyboardShown(boolean isShowing) {
				}
			});
		}
	}

	/**
	 * On first use it always builds the adapter. After that it reloads from VPHOPhoneBookManager
	 * only when contactlistchanged is true. Vector.clone is shallow, so both arrays share the same
	 * contact objects but have separate lists.
	 */
	public synchronized void updateRecords(final boolean contactlistchanged) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (allContactAdapter != null) {
					if (contactlistchanged) {
						allContactListArray = VPHOPhoneBookManager.getInstance().getPhoneBookContacts(true);
						globalAllContactListArray = (Vector<PhoneBookContact>) allContactListArray.clone();
						allContactAdapter.setListItems(globalAllContactListArray);
						setListAdapter(allContactAdapter);
						allContactAdapter.notifyDataSetChanged();
					}
				} else {

					allContactListArray = VPHOPhoneBookManager.getInstance().getPhoneBookContacts(true);
					globalAllContactListArray = (Vector<PhoneBookContact>) allContactListArray.clone();
					allContactAdapter = new AllContactAdapter(PhoneContactActivity.this, R.layout.relativelo, allContactListArray);
					allContactAdapter.setListItems(globalAllContactListArray);
					setListAdapter(allContactAdapter);
					allContactAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		VPHOListDialog fdialog;
		switch (id) {
			case IDD_TELL_FRIEND: {
				Resources rs = getResources();
				// Built once per id by the framework and cached; the per-contact title is applied
				// in onPrepareDialog each time the dialog is shown.
				fdialog = new VPHOListDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
				dialog = fdialog;
				fdialog.setTitle(getResources().getString(R.string.tellfriend));
				fdialog.setCancelable(true);
				final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
				customDialogEntries.add(new DialogEntry(rs.getString(R.string.cmc_tell_sms), R.drawable.list_logo_sms, 0));
				customDialogEntries.add(new DialogEntry(rs.getString(R.string.cmc_tell_email), R.drawable.list_logo_email, 1));

				final VPHOListDialog listDialog = fdialog;
				fdialog.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// Rows are looked up by row id; entry id 0 means SMS and 1 means email,
						// matching the two entries added above.
						DialogEntry selectedEntry = customDialogEntries.get((int) arg3);
						switch (selectedEntry.getId()) {
							case 0: {
								if (allContactListArray != null) {
									// The number comes from the contact saved in mPosition at
									// long-press time, and the owner's full name is passed along
									// with it.
									SmsUtil.doTellFriendBySMS(getResources(), allContactListArray.get(mPosition).getNumber(), VPHOContactManager.getInstance().getOwnerFullName(),
											ActiveFrame.getTabContext());
								}
								break;
							}
							case 1: {
								// Unlike the SMS path, no contact data is passed here; only the
								// owner's name and the tab context are used.
								EMailUtil.doTellFriendByEMail(getResources(), VPHOContactManager.getInstance().getOwnerFullName(), ActiveFrame.getTabContext());
								break;
							}

						}
						listDialog.dismiss();
					}

				});
				fdialog.setListEntries(new CustomDialogInfoAdapter(this, customDialogEntries));
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		try {
			// Removing IDD_TELL_FRIEND_BY_SMS makes the framework create that dialog again the
			// next time it is shown; any exception from the removal is ignored.
			this.removeDialog(IDD_TELL_FRIEND_BY_SMS);
		} catch (Exception e) {
		}
		switch (id) {
			case IDD_TELL_FRIEND_BY_SMS:
				// Both titles embed mNameFromPhoneBook, so it must be set before showDialog; if it
				// is null, the text reads "null".
				dialog.setTitle("Choose " + mNameFromPhoneBook + " number");
				break;
			case IDD_TELL_FRIEND:
				((VPHOListDialog) dialog).setTitle("Invite " + mNameFromPhoneBook);
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	private void doExternalSearch() {
		if (etSearch != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		}
		// The intent is built against the parent activity and handed to ContactsPack under the
		// "ADDFRIENDS" key, not started directly.
		Intent intent = new Intent().setClass(getParent(), AddFriendsActivity.class);
		ContactsPack.changeActivity("ADDFRIENDS", intent);

	}

	private void doInternalSearch() {
		if (allContactAdapter != null) {
			if (etSearch != null) {
				CharSequence filter = etSearch.getText();
				// The adapter's Filter matches against the current text of the field.
				allContactAdapter.getFilter().filter(filter);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		NativeLib.setAllContactWindow(null);
	}

	/**
	 * Rebuilds the adapter from the arrays already held, without reloading the phone book; only
	 * the change notification is posted to the UI thread.
	 */
	public void refreshList() {
		allContactAdapter = new AllContactAdapter(this, R.layout.relativelo, allContactListArray);
		allContactAdapter.setListItems(globalAllContactListArray);
		this.setListAdapter(allContactAdapter);
		runOnUiThread(new Runnable() {
			public void run() {
				allContactAdapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// list positions are offset by one from the contact array
		if (position < 1 || position > allContactListArray.size())
			return;

		// Position 1 maps to index 0, so with 10 contacts the positions 1 to 10 are accepted.
		PhoneBookContact selectedPhoneContact = allContactListArray.get(position - 1);
		mVname = selectedPhoneContact.getvName();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);

		if (!TextUtils.isEmpty(mVname)) {
			Intent intent = new Intent(getParent(), ContactProfileActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("EXTRA_VNAME", mVname);
			intent.putExtras(bundle);
			ContactsPack.changeActivity("CONTACTPROFILEACTIVITY", intent);
		} else if (!TextUtils.isEmpty(selectedPhoneContact.getNumber())){
			Intent intent = new Intent(getParent(), PhoneContactProfileActivity.class);
			intent.putExtra("EXTRA_CONTACT_PHONE_NUMBER", selectedPhoneContact.getNumber());
			intent.putExtra("EXTRA_CONTACT_PHONE_NAME", selectedPhoneContact.getFullName());
			ContactsPack.changeActivity("PHONECONTACTPROFILEACTIVITY", intent);
		}
	}

}
