/*
 * Shows and changes call forwarding through NativeLib. setupWidgets reads the native status and,
 * when it is 2 (on), shows the current target either as a contact button or as a typed number.
 * Taps on the state row or the method field open list dialogs whose listeners call
 * setCallForwardState or setForwardTo to change the label and show or hide the target widgets.
 * Continue checks the connection and opens a confirmation dialog. Its Yes sends request 2 with the
 * chosen number and shows a progress dialog, whose preparation starts a short task that returns to
 * the default profile screen. A contact choice arrives through the EXTRA_VNAME_TO_FORWARD config
 * value, which onResume reads and clears.
 */
package com.altetia.ui.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOProgressDialog;

/**
 * The DefaultLocale suppression covers the toUpperCase call in setCallForwardState. Native status
 * codes are used as raw ints: 2 is shown as on and 1 as off.
 */
@SuppressLint("DefaultLocale")
public class CallForwardActivity extends Activity implements View.OnClickListener {

	private static final String LOG_TAG = "VPHO:CallForwardActivity";
	/**
	 * Item indexes in the forward-method list dialog, in the order of itemsForward.
	 */
	private static final short FORWARD_TO_VPHO = 0;
	private static final short FORWARD_TO_PHONE = 1;
	/**
	 * Item indexes in the state list dialog: item 0 is the on entry and item 1 is the off entry.
	 */
	private static final short FORWARD_ON = 0;
	private static final short FORWARD_OFF = 1;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final short IDD_SET_STATE = 1;
	private static final short IDD_SET_FORWARD_METHOD = 2;
	private static final short IDD_SHOW_CONFIRMATION = 3;
	private static final short IDD_CONTACT_EMPTY = 4;
	private static final short IDD_CALLFORWARD_PROGRESS = 5;
	/**
	 * This value is also used as a dialog id, so it must stay distinct from the IDD_ values.
	 */
	private static final short ERRORCODE_INTERNETNOTAVAILABLE = 6;

	private LinearLayout llCallForward = null;
	private TextView tvState = null;
	private TextView tvForwardMethod = null;
	private TextView tvForwardTo = null;
	private EditText etForwardMethod = null;
	private EditText etForwardToNumber = null;
	private Button btnForwardToVpho = null;
	private Button btnContinue = null;
	/**
	 * Holds whichever list dialog was created last; each list listener cancels the dialog it was
	 * picked in.
	 */
	private AlertDialog mAlertDialogState = null;
	/**
	 * Filled only when setupWidgets sees status 2. It is used to look up a matching contact and to
	 * prefill the number field.
	 */
	private String mCallForwardNumber = "";
	/**
	 * When non-null, the confirmation sends this contact's Vnumber instead of the typed number.
	 * onResume sets it, and choosing the phone-number method clears it.
	 */
	private Contact mForwardContact = null;
	private String mForwardVName;
	private VPHOProgressDialog callForwardConfirm;

	/**
	 * The picked index is one of FORWARD_TO_VPHO or FORWARD_TO_PHONE.
	 */
	private DialogInterface.OnClickListener miForwardToClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			setForwardTo(item);
			dialog.cancel();
		}
	};

	private DialogInterface.OnClickListener miCallForwardClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			// Converts the list index to a native state code before applying it, so item 0 becomes
			// 2 and item 1 becomes 1.
			int state = getStateByItem(item);
			setCallForwardState(state);
			dialog.cancel();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.callforward_vtwo);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_callforwardstate:
			// Dialogs are only shown while the activity is not finishing.
			if (!isFinishing()) {
				showDialog(IDD_SET_STATE);
			}
			break;
		case R.id.call_forward_method:
			if (!isFinishing()) {
				showDialog(IDD_SET_FORWARD_METHOD);
			}
			break;
		case R.id.forward_to_vpho:
			// With no approved contact, an explanation dialog is shown instead of the contact
			// picker.
			if (!VPHOContactManager.getInstance().isApprovedContactAvailable()) {
				if (!isFinishing()) {
					showDialog(IDD_CONTACT_EMPTY);
				}
			} else {
				doMenuChooseVphoContact();
			}
			break;
		case R.id.call_forward_continue:
			if (NativeLib.isInternetAvailable()) {
				if (!isFinishing()) {
					// Removing the cached dialog first makes onCreateDialog rebuild it, so the
					// text and number reflect the current field or contact rather than those from
					// an earlier show.
					removeDialog(IDD_SHOW_CONFIRMATION);
					showDialog(IDD_SHOW_CONFIRMATION);
				}
			} else {
				if (!isFinishing()) {
					showDialog(ERRORCODE_INTERNETNOTAVAILABLE);
				}
			}
			break;
		default:
			break;
		}
	}

	private void setupWidgets() {
		tvState = (TextView) findViewById(R.id.txt_callforwardstate);
		tvForwardMethod = (TextView) findViewById(R.id.call_forward_method_text);
		tvForwardTo = (TextView) findViewById(R.id.forward_to_text);
		etForwardMethod = (EditText) findViewById(R.id.call_forward_method);
		llCallForward = (LinearLayout) findViewById(R.id.lay_callforwardstate);
		etForwardToNumber = (EditText) findViewById(R.id.forward_to_number);
		btnForwardToVpho = (Button) findViewById(R.id.forward_to_vpho);
		btnContinue = (Button) findViewById(R.id.call_forward_continue);
		llCallForward.setOnClickListener(this);
		etForwardMethod.setOnClickListener(this);
		btnForwardToVpho.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		// Only status 2 fills the target widgets. The saved number decides which form is shown: a
		// matching contact gets the contact button, otherwise the number goes into the edit field.
		// Continue is not made visible in either branch.
		if (getCallForwardState() == 2) {
			mCallForwardNumber = NativeLib.svpGetCallForwardingNumber();
			tvState.setTextColor(Color.rgb(0, 155, 0));
			tvState.setText(getResources().getString(R.string.cmc_callf_on));
			Contact contact = VPHOContactManager.getInstance().getContactByPhoneNumber(mCallForwardNumber);
			if (contact != null) {
				tvForwardMethod.setVisibility(View.VISIBLE);
				etForwardMethod.setVisibility(View.VISIBLE);
				etForwardMethod.setText(getResources().getString(R.string.vpho_contact));
				tvForwardTo.setText(getResources().getString(R.string.choose_contact));
				tvForwardTo.setVisibility(View.VISIBLE);
				btnForwardToVpho.setVisibility(View.VISIBLE);
				etForwardToNumber.setVisibility(View.GONE);
				btnForwardToVpho.setText(contact.getFullName());
			} else {
				tvForwardMethod.setVisibility(View.VISIBLE);
				etForwardMethod.setVisibility(View.VISIBLE);
				etForwardMethod.setText(getResources().getString(R.string.phone_number));
				tvForwardTo.setText(getResources().getString(R.string.pleasetype_phone));
				tvForwardTo.setVisibility(View.VISIBLE);
				btnForwardToVpho.setVisibility(View.INVISIBLE);
				etForwardToNumber.setVisibility(View.VISIBLE);
				etForwardToNumber.setText(mCallForwardNumber);
			}
		} else {
			tvState.setTextColor(Color.RED);
			tvState.setText(getResources().getString(R.string.cmc_callf_off));
		}
	}

	/**
	 * Applies a state code from the state list to the label and the widgets. Only code 1 sends a
	 * native request, and only when the current native status is 2, so choosing Off while already
	 * off sends nothing. Code 2 only reveals the method widgets; forwarding is requested later,
	 * from the confirmation dialog. Example: item 1 maps to 1 in getStateByItem, and with old
	 * status 2 this calls svpCallForwardingRequest(1, "").
	 */
	@SuppressLint("DefaultLocale")
	private void setCallForwardState(int state) {
		String message;
		int oldstate = getCallForwardState();
		// Without the state label, nothing is changed and no request is sent.
		if (tvState != null) {

			switch (state) {
			case 0:
				message = "ask";
				tvState.setTextColor(Color.RED);
				break;
			case 1:
				message = getResources().getString(R.string.cmc_callf_off);
				tvState.setTextColor(Color.RED);
				if (oldstate == 2) {
					NativeLib.svpCallForwardingRequest(1, "");
				}
				tvForwardMethod.setVisibility(View.GONE);
				tvForwardTo.setVisibility(View.GONE);
				etForwardMethod.setVisibility(View.GONE);
				etForwardToNumber.setVisibility(View.GONE);
				btnForwardToVpho.setVisibility(View.GONE);
				btnContinue.setVisibility(View.GONE);
				break;
			case 2:
				message = getResources().getString(R.string.cmc_callf_on);
				tvState.setTextColor(Color.rgb(0, 155, 0));
				tvForwardMethod.setVisibility(View.VISIBLE);
				etForwardMethod.setVisibility(View.VISIBLE);
				break;
			case 3:
				message = "onoffline";
				tvState.setTextColor(Color.rgb(0, 155, 0));
				break;
			default:
				message = "unknown";
				tvState.setTextColor(Color.BLACK);
				break;
			}
			// Uses the default locale, which the DefaultLocale suppression covers.
			message = message.toUpperCase();
			tvState.setText(message);
		}
	}

	private int getCallForwardState() {

		return NativeLib.svpGetCallForwardingStatus();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Shows the tab bar again, since doMenuChooseVphoContact hides it when the picker opens.
		ActiveFrame.getMe().setTabVisibility(true);
		// A VName of a known contact in this setting puts the screen into contact mode with Continue visible. The
		// setting is cleared afterwards, so the same choice is applied on one resume only.
		mForwardVName = VPHOConfigManager.getConfigString(this, "EXTRA_VNAME_TO_FORWARD", "");

		// An empty value means no pending contact choice, so the screen is left as it is.
		if (mForwardVName.equals("")) {
			return;
		} else {
			mForwardContact = VPHOContactManager.getInstance().getContactByVName(mForwardVName);
			// An unknown VName is dropped from the config so that it is not looked up again.
			if (mForwardContact == null) {
				cleanCallForwardSharedPreferences();
				return;
			}
			tvState.setText(getResources().getString(R.string.on));
			tvState.setTextColor(Color.rgb(0, 155, 0));
			tvForwardMethod.setVisibility(View.VISIBLE);
			etForwardMethod.setVisibility(View.VISIBLE);
			etForwardMethod.setText(getResources().getString(R.string.vpho_contact));
			tvForwardTo.setText(getResources().getString(R.string.choose_contact));
			tvForwardTo.setVisibility(View.VISIBLE);
			btnForwardToVpho.setVisibility(View.VISIBLE);
			etForwardToNumber.setVisibility(View.GONE);
			btnForwardToVpho.setText(mForwardContact.getFullName());
			// Continue is shown here so the chosen contact can be confirmed straight away.
			btnContinue.setVisibility(View.VISIBLE);
			cleanCallForwardSharedPreferences();
			return;
		}

	}

	private void cleanCallForwardSharedPreferences() {
		VPHOConfigManager.setConfig(ActiveFrame.getTabContext(), "EXTRA_VNAME_TO_FORWARD", "");
	}

	/**
	 * Maps a state-list index to a native code: 0 gives 2 (on), and 1 or any other index gives 1
	 * (off).
	 */
	private int getStateByItem(int item) {

		int state;
		switch (item) {
		case FORWARD_ON:
			state = 2;
			break;
		case FORWARD_OFF:
			state = 1;
			break;
		default:
			state = 1;
			break;
		}
		return state;
	}

	/**
	 * Picks the preselected item in a list dialog: statuses 2 and 3 check the on item, and 0, 1
	 * and any other status check the off item.
	 */
	private int getItemByState(int state) {

		int item;
		switch (state) {
		case 0:
			item = FORWARD_OFF;
			break;
		case 1:
			item = FORWARD_OFF;
			break;
		case 2:
			item = FORWARD_ON;
			break;
		case 3:
			item = FORWARD_ON;
			break;
		default:
			item = FORWARD_OFF;
			break;
		}
		return item;
	}

	/**
	 * Android calls this once per id and caches the result until removeDialog, which is why
	 * Continue removes the confirmation before showing it.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		Resources rs = getResources();
		switch (id) {
		case IDD_SET_STATE:
			// Build State Dialog
			AlertDialog.Builder stateDialogBuilder = new AlertDialog.Builder(ActiveFrame.getTabContext());
			stateDialogBuilder.setTitle(R.string.callforw);
			stateDialogBuilder.setCancelable(true);
			final CharSequence[] itemsSM = { rs.getString(R.string.cmc_callf_on), rs.getString(R.string.cmc_callf_off), };
			stateDialogBuilder.setSingleChoiceItems(itemsSM, getItemByState(getCallForwardState()),
					miCallForwardClick);
			mAlertDialogState = stateDialogBuilder.create();
			dialog = mAlertDialogState;
			break;
		case IDD_SET_FORWARD_METHOD:
			// Build setForwardMethod dialog
			AlertDialog.Builder forwardToDialogBuilder = new AlertDialog.Builder(ActiveFrame.getTabContext());
			forwardToDialogBuilder.setTitle("Forward to");
			forwardToDialogBuilder.setCancelable(true);
			final CharSequence[] itemsForward = { getResources().getString(R.string.vpho_contact),
					getResources().getString(R.string.phone_number) };
			// The preselection reuses getItemByState on the forwarding status. Status 2 checks
			// item 0 (contact), and any other status checks item 1 (phone number).
			forwardToDialogBuilder.setSingleChoiceItems(itemsForward, getItemByState(getCallForwardState()),
					miForwardToClick);
			mAlertDialogState = forwardToDialogBuilder.create();
			dialog = mAlertDialogState;
			break;
		case IDD_SHOW_CONFIRMATION:
			final VPHODialog confirmDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			confirmDialog.setTitle(getResources().getString(R.string.confirmation));
			final String forwardNumberBuf;
			// Without a chosen contact, the number is read from the edit field when the dialog is
			// built. With a contact, its Vnumber is sent but its full name is displayed.
			if (mForwardContact == null) {
				forwardNumberBuf = etForwardToNumber.getText().toString();
				confirmDialog.setDescription(getResources().getString(R.string.areusure_forward) + " "
						+ forwardNumberBuf);
			} else {
				forwardNumberBuf = mForwardContact.getVnumber();
				confirmDialog.setDescription(getResources().getString(R.string.areusure_forward) + " "
						+ mForwardContact.getFullName());
			}
			final String forwardNumber = forwardNumberBuf;
			confirmDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Sends request 2, the same code the status reports as on, with the number
					// captured when the dialog was built.
					NativeLib.svpCallForwardingRequest(2, forwardNumber);

					if (!isFinishing()) {
						showDialog(IDD_CALLFORWARD_PROGRESS);
					}

					confirmDialog.dismiss();
				}
			});

			confirmDialog.setNegativeButton(R.string.no, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// No leaves the whole screen for the default profile activity instead of only
					// closing the dialog.
					doBackToSetting();
				}
			});
			dialog = confirmDialog;
			break;
		case IDD_CONTACT_EMPTY:
			final VPHODialog emptyDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			emptyDialog.setTitle(getResources().getString(R.string.sorry));
			emptyDialog.setDescription(getResources().getString(R.string.noauthor_callforward));
			emptyDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					doBackToSetting();
				}
			});
			dialog = emptyDialog;
			break;
		// Kept in a field. Showing this dialog also starts a CallForwardTask in onPrepareDialog.
		case IDD_CALLFORWARD_PROGRESS:
			String st = getResources().getString(R.string.setting_callforward);
			callForwardConfirm = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			callForwardConfirm.setMessage(st);
			dialog = callForwardConfirm;
			break;
		case ERRORCODE_INTERNETNOTAVAILABLE:
			final VPHODialog internetDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			internetDialog.setTitle(getResources().getString(R.string.problemhappen));
			internetDialog.setDescription(getResources().getString(R.string.makesureinternet));
			internetDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					internetDialog.dismiss();
				}
			});
			dialog = internetDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog call, so each time the progress dialog is shown a new
	 * CallForwardTask starts. Its completion dismisses the dialog and navigates back.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case IDD_CALLFORWARD_PROGRESS:
			CallForwardTask callForwardTask = new CallForwardTask();
			callForwardTask.execute(2);
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Contact mode hides Continue; it is shown again only when onResume applies a contact choice.
	 * Phone mode clears mForwardContact so that the confirmation uses the typed number.
	 */
	private void setForwardTo(int id) {

		switch (id) {
		case FORWARD_TO_VPHO:
			etForwardMethod.setText(getResources().getString(R.string.vpho_contact));
			tvForwardTo.setText(getResources().getString(R.string.choose_contact));
			tvForwardTo.setVisibility(View.VISIBLE);
			btnForwardToVpho.setVisibility(View.VISIBLE);
			etForwardToNumber.setVisibility(View.GONE);
			btnContinue.setVisibility(View.GONE);
			break;
		case FORWARD_TO_PHONE:
			mForwardContact = null;
			etForwardMethod.setText(getResources().getString(R.string.phone_number));
			tvForwardTo.setText(getResources().getString(R.string.pleasetype_phone));
			tvForwardTo.setVisibility(View.VISIBLE);
			etForwardToNumber.setVisibility(View.VISIBLE);
			btnForwardToVpho.setVisibility(View.GONE);
			btnContinue.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Waits 500 ms off the UI thread. onPostExecute then runs on the UI thread, dismisses the
	 * progress dialog and returns to the default profile activity.
	 */
	private class CallForwardTask extends AsyncTask<Integer, Integer, Long> {
		@Override
		protected Long doInBackground(Integer... urls) {
			long totalSize = 0;
			final long BOOT_DELAY = 500;
			try {
				Thread.sleep(BOOT_DELAY);
			} catch (Exception e) {
			}

			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			dismissDialog(IDD_CALLFORWARD_PROGRESS);
			doBackToSetting();
		}
	}

	/**
	 * Opens the contact list through ProfilePack under the key SHOW_CHOOSECONTACT and hides the
	 * tab bar, which onResume shows again.
	 */
	private void doMenuChooseVphoContact() {
		Intent chooseContact = new Intent(getParent(), CallForwardToVphoListActivity.class);
		ProfilePack.changeActivity("SHOW_CHOOSECONTACT", chooseContact);
		ActiveFrame.getMe().setTabVisibility(false);
	}

	private void doBackToSetting() {
		ProfilePack.startDefaultActivity();
	}

}
