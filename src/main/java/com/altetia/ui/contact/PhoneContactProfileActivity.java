/*
 * Shows one phone contact's name and numbers and lets the user call a number or invite the contact
 * by SMS or email. Each onResume registers the activity with NativeLib and starts a thread that
 * reads all of the contact's numbers and normalizes them. That thread then swaps the list, adapter
 * and number-to-row map in on the UI thread and requests a price for every number. updateCallPrice
 * later writes each price into the matching row. Tapping a row checks internet and credit before
 * switching to the call tab.
 */
package com.altetia.ui.contact;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.adapter.PhoneNumberAdapter;
import com.altetia.bean.Country;
import com.altetia.bean.DialogEntry;
import com.altetia.bean.PhoneNumberEntry;
import com.altetia.billing.CreditPurchaseActivity;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.call.CallPack;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.profile.ProfilePack;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.util.EMailUtil;
import com.altetia.util.Log;
import com.altetia.util.PhoneContactUtil;
import com.altetia.util.SmsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PhoneContactProfileActivity extends ListActivity implements
		View.OnClickListener {
	private static final String LOG_TAG = "VPHO:PhoneContactProfileActivity";
	/**
	 * Number passed in by the caller; it locates the contact's lookup key and is shown in the
	 * header, while the list itself holds the cleaned numbers.
	 */
	private String mPhoneNumber = "";
	private String mContactName = "";
	private ProfileHeader mProfileHeader = null;
	private Button btnInvite = null;

	/**
	 * These three fields are replaced together on the UI thread and stay null until the first load
	 * finishes.
	 */
	private PhoneNumberAdapter phoneNumberAdapter = null;
	private ArrayList<PhoneNumberEntry> phoneEntries = null;
	/**
	 * Maps a cleaned number to its row index so updateCallPrice can find the row to update.
	 */
	private HashMap<String, Integer> mapNumberToPosition = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "ContactProfileActivity DEBUG onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_profile);

		// getExtras() is dereferenced directly, so the starting intent must carry extras.
		mPhoneNumber = getIntent().getExtras().getString(
				"EXTRA_CONTACT_PHONE_NUMBER");
		mContactName = getIntent().getExtras().getString(
				"EXTRA_CONTACT_PHONE_NAME");
		setupWidgets();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the registration made in onResume, so it is active only while the activity is in
		// the foreground.
		NativeLib.setPhoneContactProfileActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered before the loader starts, so it is in place by the time price requests go
		// out.
		NativeLib.setPhoneContactProfileActivity(this);
		// load phone numbers and ask for prices

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Resolves the shown number to the contact's lookup key, then fetches all of that
				// contact's numbers keyed by type, so there is one number per type key.
				String key = PhoneContactUtil.getLookUpKeyByNumber(
						PhoneContactProfileActivity.this, mPhoneNumber);
				HashMap<String, String> phoneNumberList = PhoneContactUtil
						.getPhoneNumberByLookUpKey(key,
								PhoneContactProfileActivity.this);

				// The owner's country phone code, which cleanNumber uses to normalize numbers.
				String country = Country
						.getPhoneCodeByCountyPrefix(VPHOContactManager
								.getInstance().getOwnerCountry());

				final ArrayList<PhoneNumberEntry> newEntries = new ArrayList<PhoneNumberEntry>(phoneNumberList
						.size());

				// build new map
				final HashMap<String, Integer> newMap = new HashMap<String, Integer>();

				// i counts rows in the order they are added, so each map value equals the row
				// index in newEntries. If two types clean to the same number, the map keeps only
				// the later row.
				int i = 0;
				if (phoneNumberList.size() > 0) {
					for (String type : phoneNumberList.keySet()) {
						String bufferPhoneNumber = PhoneContactUtil
								.cleanNumber(phoneNumberList.get(type), country);
						// "---" is the placeholder price shown until updateCallPrice supplies a
						// non-zero value.
						newEntries.add(new PhoneNumberEntry(type,
								bufferPhoneNumber, "---"));
						newMap.put(bufferPhoneNumber, i);

						i++;
					}
				}

				final PhoneNumberAdapter newAdapter = new PhoneNumberAdapter(
						PhoneContactProfileActivity.this, newEntries);
				// The swap runs on the UI thread so click handlers and updateCallPrice never see a
				// list and map from different loads. Prices are requested only after the new map
				// exists, so their replies can be matched to rows.
				runOnUiThread(new Runnable() {
					public void run() {
						phoneEntries = newEntries;
						mapNumberToPosition = newMap;
						phoneNumberAdapter = newAdapter;
						getListView().setAdapter(phoneNumberAdapter);

						for (PhoneNumberEntry entry : phoneEntries)
							NativeLib.svpGetPrice(entry.getPhoneNumber());
					}
				});
			}
		}).start();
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

	private void setupWidgets() {
		btnInvite = (Button) findViewById(R.id.button_invite);
		// The header is bound to the first child of the content frame, which is the root of
		// contact_profile.
		View root = ((ViewGroup) this.findViewById(android.R.id.content))
				.getChildAt(0);
		mProfileHeader = new ProfileHeader(root);
		mProfileHeader.fillFields(mContactName, mPhoneNumber);
		btnInvite.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_invite:
			// The isFinishing guard avoids showing a dialog on an activity that is closing.
			if (!isFinishing())
				showDialog(IDD_TELL_FRIEND);
			break;
		}
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one the first time it is shown.
	 */
	private static final short IDD_INTERNET_NOT_AVAILABLE = 0;
	private static final short IDD_TELL_FRIEND = 1;
	private static final short IDD_TELL_FRIEND_BY_SMS = 2;
	private static final short IDD_SHOWCREDIT = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IDD_INTERNET_NOT_AVAILABLE: {

			final VPHODialog noInternetDialog = new VPHODialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			noInternetDialog.setTitle(getResources().getString(
					R.string.problemhappen));
			noInternetDialog.setDescription(getResources().getString(
					R.string.makesureinternet));
			noInternetDialog.setCancelable(false);
			noInternetDialog.setPositiveButton(R.string.ok,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							noInternetDialog.dismiss();
						}
					});
			return noInternetDialog;
		}
		// Each entry's id (0 = SMS, 1 = email) picks the action in the click handler below.
		case IDD_TELL_FRIEND: {
			Resources rs = getResources();
			final VPHOListDialog fdialog = new VPHOListDialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			fdialog.setTitle(getResources().getString(R.string.tellfriend));
			fdialog.setCancelable(true);
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
			customDialogEntries.add(new DialogEntry(rs
					.getString(R.string.cmc_tell_sms),
					R.drawable.list_logo_sms, 0));
			customDialogEntries.add(new DialogEntry(rs
					.getString(R.string.cmc_tell_email),
					R.drawable.list_logo_email, 1));

			fdialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The clicked row id arg3 is used directly as an index into
					// customDialogEntries.
					DialogEntry selectedEntry = customDialogEntries
							.get((int) arg3);

					switch (selectedEntry.getId()) {
					case 0: // tell friend by sms
						// Before the first load finishes, phoneEntries is null and choosing SMS
						// does nothing.
						if (phoneEntries != null) {
							// With exactly one number the SMS is sent straight to it; any other
							// count, including zero, opens the number picker.
							switch (phoneEntries.size()) {
							case 1:// open sms program
								SmsUtil.doTellFriendBySMS(getResources(),
										phoneEntries.get(0).getPhoneNumber(),
										VPHOContactManager.getInstance()
												.getOwnerFullName(),
										ActiveFrame.getTabContext());
								break;
							default:// show dialog to select sms
								if (!isFinishing())
									showDialog(IDD_TELL_FRIEND_BY_SMS);
								break;
							}
						}
						break;
					case 1: // tell friend by email
						EMailUtil.doTellFriendByEMail(getResources(),
								VPHOContactManager.getInstance()
										.getOwnerFullName(),
								ActiveFrame.getTabContext());
						break;
					}

					// The dialog is dismissed after any choice.
					fdialog.dismiss();
				}
			});
			fdialog.setListEntries(new CustomDialogInfoAdapter(this,
					customDialogEntries));

			return fdialog;
		}
		case IDD_TELL_FRIEND_BY_SMS: {

			/**
			 * Remove duplicate numbers
			 */
			final HashSet<String> phoneNumbersClean = new HashSet<String>();
			// Because showDialog reuses a dialog it has already created, this picker lists
			// phoneEntries as they were when it was first shown.
			for (int i = 0; i < phoneEntries.size(); i++) {
				if (!phoneNumbersClean.contains(phoneEntries.get(i)
						.getPhoneNumber())) {
					phoneNumbersClean.add(phoneEntries.get(i).getPhoneNumber());
				}
			}

			final ArrayList<DialogEntry> entries = new ArrayList<DialogEntry>();
			// Each entry's id is its index in toArray(); since the set is not changed afterwards,
			// repeated toArray() calls keep the same order. For example, numbers A, B, A give the
			// set {A, B} and entries with ids 0 and 1.
			for (int i = 0; i < phoneNumbersClean.toArray().length; i++) {
				entries.add(new DialogEntry((String) phoneNumbersClean
						.toArray()[i], R.drawable.list_logo_phone, i));
			}

			final VPHOListDialog tellFriendDialog = new VPHOListDialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			tellFriendDialog.setTitle(getResources().getString(
					R.string.tellfriend));
			tellFriendDialog.setCancelable(true);
			tellFriendDialog.setListEntries(new CustomDialogInfoAdapter(this,
					entries));
			tellFriendDialog
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							DialogEntry selectedEntry = entries.get((int) arg3);
							// entry ids index the de-duplicated numbers
							SmsUtil.doTellFriendBySMS(getResources(),
									(String) phoneNumbersClean.toArray()[selectedEntry
											.getId()],
									VPHOContactManager.getInstance()
											.getOwnerFullName(),
									ActiveFrame.getTabContext());
							tellFriendDialog.dismiss();
						}
					});
			return tellFriendDialog;
		}
		// Shown by doCall when a number needs credit and the balance is zero or less; the buy
		// button opens the credit purchase screen.
		case IDD_SHOWCREDIT: {
			final VPHODialog showCreditDialog = new VPHODialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			showCreditDialog.setTitle(getResources().getString(
					R.string.app_name));
			showCreditDialog.setDescription(getResources().getString(
					R.string.dialpad_alert));
			showCreditDialog.setCancelable(false);
			showCreditDialog.setPositiveButton(R.string.buy_credit,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							doShowCredit();
							showCreditDialog.dismiss();
						}
					});
			showCreditDialog.setNegativeButton(R.string.cancel,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showCreditDialog.dismiss();
						}
					});
			return showCreditDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only positions inside the loaded list are handled; without internet the user sees an
		// error dialog instead of a call.
		if (position >= 0 && position <= phoneEntries.size() - 1)
			if (NativeLib.isInternetAvailable())
				doCall(phoneEntries.get(position).getPhoneNumber());
			else if (!isFinishing())
				showDialog(IDD_INTERNET_NOT_AVAILABLE);
	}

	private void doShowCredit() {
		// Built from getParent(), then pushed onto the profile tab's activity stack before that
		// tab is selected.
		Intent intent = new Intent(getParent(),
				CreditPurchaseActivity.class);

		ProfilePack.changeActivity("SHOW_CREDIT", intent);
		ActiveFrame.changeTab(VPHOConstant.TAB_PROFILE);

	}

	private void doCall(String phoneNumber) {
		// Address type 1 skips the credit check; every other type needs a call credit above zero
		// to proceed.
		int addressType = NativeLib.svpgetAddressType(phoneNumber);

		// if is vpho contact, call
		if (addressType == 1) {
		} else {
			// check if client has credit for calling to this contact
			int callcredits = NativeLib.svpGetCallCredit();

			if (callcredits <= 0) {
				showDialog(IDD_SHOWCREDIT);
				return;
			}
		}

		// client can call
		Intent intent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);

		Bundle bundle = new Bundle();
		// Extras read by the voice call screen: call id 0, the number doubling as the display
		// name, and the calling-out-service flag set.
		bundle.putInt("EXTRA_CALLID", 0);
		bundle.putString("EXTRA_VNUMBER", phoneNumber);
		bundle.putString("EXTRA_VNAME", phoneNumber);
		bundle.putBoolean("EXTRA_CALLING_OUT_SERVICE", true);
		intent.putExtras(bundle);
		CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
		// The in-call tab is added before switching to it.
		ActiveFrame.getMe().addInCallTab();
		ActiveFrame.changeTab(VPHOConstant.TAB_CALL);

	}

	/**
	 * Public entry point that can be called from any thread; the work is posted to the UI thread
	 * because it changes the adapter. Replies for numbers not in the map, and replies arriving
	 * before the first load, are ignored.
	 */
	public void updateCallPrice(final String number, final long price) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (phoneNumberAdapter != null) {

					if (mapNumberToPosition != null
							&& mapNumberToPosition.get(number) != null) {
						// price is divided by 10000 to get the per-minute figure; for example,
						// 25000 gives 2.5, shown as "2.50$/min". A zero price leaves "---" in
						// place. String.format uses the default locale, so the decimal separator
						// may be a comma.
						double credit = (double)price / 10000;
						if(credit != 0) {
							String creditString = String.format("%.2f", credit);
							
							phoneNumberAdapter
									.getItem(mapNumberToPosition.get(number))
									.setPrice(creditString + "$/min");
							phoneNumberAdapter.notifyDataSetChanged();
							Log.d(LOG_TAG, "update:" + number + " price:"
									+ price);
						}
					}
				} else
					Log.d(LOG_TAG, "list adapter is null");
			}
		});
	}
}
