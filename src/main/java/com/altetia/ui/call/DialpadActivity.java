/*
 * Runs the dial pad screen: each key press plays a DTMF tone and appends to the mPhone buffer,
 * which updateDisplay mirrors into the title view with a leading "00" turned into "+". Pressing
 * call either offers a free call when the number matches a known contact, or cleans the number,
 * checks call credit for non-vnumber addresses and hands a voice-call intent to CallPack before
 * switching ActiveFrame to the call tab. onResume registers the screen with NativeLib, creates the
 * tone generator, prefills the owner's country code and queries the account. onPause undoes the
 * registration, releases the generator and drops the typed number. NotifyRoutine receives native
 * messages and refreshes the balance label on the UI thread.
 */
package com.altetia.ui.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.bean.CallAddressType;
import com.altetia.bean.Contact;
import com.altetia.bean.Country;
import com.altetia.billing.CreditPurchaseActivity;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.profile.CreditActivity;
import com.altetia.ui.profile.ProfilePack;
import com.altetia.util.Log;
import com.altetia.util.PhoneContactUtil;

public class DialpadActivity extends Activity implements VPHONative{
	private static final String LOG_TAG = "VPHO:Dialpad";
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int IDD_SHOWCREDIT = 2;
	private static final int IDD_CONTACT_EXIST = 3;
	private static final int IDD_CREDIT_NOTIFICATION = 4;	
	
	private TextView  tvTitle 	= null;
	private Button btnKey_0 	= null;
	private Button btnKey_1 	= null;
	private Button btnKey_2 	= null;
	private Button btnKey_3 	= null;
	private Button btnKey_4 	= null;
	private Button btnKey_5 	= null;
	private Button btnKey_6 	= null;
	private Button btnKey_7 	= null;
	private Button btnKey_8 	= null;
	private Button btnKey_9 	= null;
	private Button btnKey_star 	= null;
	private Button btnKey_sharp = null;
	private Button btnKey_call 	= null;
	private Button btnKey_add   = null;
	private Button btnKey_del   = null;
	private Button btnCredit    = null;

	/**
	 * Owner profile loaded in onCreate; its country supplies the code that setDefaultPhoneNumber
	 * puts in front of an empty number.
	 */
	private Contact mCurProfile = null;

	private StringBuilder mPhone = new StringBuilder();
	/**
	 * Recreates the buffer if it is null; onPause swaps in a new one, so a reference kept across a
	 * pause goes stale.
	 */
	public StringBuilder getPhoneBuilder() {
		if(mPhone == null) {
			mPhone = new StringBuilder();
		}
		return mPhone;
	}

	/**
	 * Supplies this activity as the context that the VPHONative interface asks for.
	 */
	@Override
	public Context getContext() {
		return this;
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Reports the start to the analytics tracker; onStop reports the matching stop.
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialpad);
		tvTitle  = (TextView) findViewById(R.id.titleName);
		applyButtons();
		// Only when the screen is hosted by DialpadPack does it receive numbers picked through
		// that parent.
		Activity parent = getParent();
		if(parent instanceof DialpadPack)
			((DialpadPack)parent).setOnPhoneNumberSelectListener(onPhoneNumberSelectListener);
		mCurProfile = VPHOContactManager.getInstance().getOwnerProfile();
		updateDisplay();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NativeLib.setDialpadWindow(this);
		// A new generator is made on every resume because onPause releases the previous one; it
		// plays on the music stream at volume 100.
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
		// onPause emptied the buffer, so this puts the owner's country code back before the
		// display is refreshed.
		setDefaultPhoneNumber();
		updateDisplay();
		NativeLib.svpQueryAccountInfo();
		onCallBack();
	}
	
	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause()");
		NativeLib.setDialpadWindow(null);
		// onResume makes a new tone generator each time.
		mToneGenerator.release();
		// The typed number is discarded on pause, so returning to the screen starts again from the
		// country code.
		mPhone = new StringBuilder();		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy()");
		
		if(onPhoneNumberSelectListener != null)
			onPhoneNumberSelectListener = null;
	}
	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The first press of the back key is not dispatched here
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && 
				(event.getKeyCode() == KeyEvent.KEYCODE_BACK) && 
				(event.getRepeatCount() == 0)) {
			// Returning false marks the first back press as not consumed and skips this activity's
			// own handling. Repeats and the key release still reach super.
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		// IDD_SHOWCREDIT is opened by doCall when credit is zero or less. It cannot be cancelled,
		// only answered.
		case IDD_SHOWCREDIT:
			// Dialogs are built on the tab host's context from ActiveFrame, not on this child
			// activity.
			final VPHODialog builder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dlg = builder;
			builder.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.buy_credit));
			builder.setDescription(ActiveFrame.getTabContext().getResources().getString(R.string.dialpad_alert));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.buy_credit, new OnClickListener() {

				@Override
				public void onClick(View view) {
					builder.dismiss();
					// Buying credit swaps the profile tab's child to the purchase screen and then
					// switches to that tab.
					Intent intent = new Intent(getParent(), CreditPurchaseActivity.class);
					ProfilePack.changeActivity("SHOW_CREDIT", intent);
					// profile tab
					ActiveFrame.changeTab(VPHOConstant.TAB_PROFILE);
				}
			});

			builder.setNegativeButton(R.string.no, new OnClickListener() {

				@Override
				public void onClick(View view) {
					builder.dismiss();
				}
			});
			break;
			// IDD_CONTACT_EXIST: OK makes the free call to the matched contact through doVPHOCall,
			// and No goes on with the calling-out path in doCall.
			case IDD_CONTACT_EXIST:			
				final VPHODialog existDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
				existDialog.setTitle("Contact exist!");
				existDialog.setDescription("The number you're trying to call is exist as VPHO contact. Do you want to use free VPHO call? Press No will continue to call with calling out service");
				existDialog.setPositiveButton(R.string.ok, new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						existDialog.dismiss();
						doVPHOCall();
					}
					
				});
				existDialog.setNegativeButton(R.string.no, new OnClickListener(){

					@Override
					public void onClick(View arg0) {
						existDialog.dismiss();
						doCall();
					}
					
				});
				dlg = existDialog;
			break;
			// IDD_CREDIT_NOTIFICATION is opened from the balance button and, unlike
			// IDD_SHOWCREDIT, can be cancelled.
			case IDD_CREDIT_NOTIFICATION:
			final VPHODialog creditDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dlg = creditDialog;
			creditDialog.setTitle(ActiveFrame.getTabContext().getResources().getString(R.string.buy_credit));
			creditDialog.setDescription(ActiveFrame.getTabContext().getResources().getString(R.string.buy_credit_dialog));
			creditDialog.setCancelable(true);
			creditDialog.setPositiveButton(R.string.yes, new OnClickListener() {

				@Override
				public void onClick(View view) {
					creditDialog.dismiss();
					Intent intent = new Intent(getParent(), CreditPurchaseActivity.class);
					ProfilePack.changeActivity("SHOW_CREDIT", intent);
					// profile tab
					ActiveFrame.changeTab(VPHOConstant.TAB_PROFILE);
				}
			});

			creditDialog.setNegativeButton(R.string.no, new OnClickListener() {

				@Override
				public void onClick(View view) {
					creditDialog.dismiss();
				}
			});
			break;
			default:
				break;
		}
		// Unknown ids yield null.
		return dlg;
	}

	/**
	 * One listener for every keypad button and the balance button, dispatched by view id. Digit
	 * keys play their tone for DTMF_DURATION_MS and append the button's tag.
	 */
	private OnClickListener keypadOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.btnKeypad_0:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, DTMF_DURATION_MS);
				// pressedNum appends the view's tag object, so the character entered depends on
				// that tag, not on the case label.
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_1:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_1, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_2:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_2, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_3:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_3, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_4:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_4, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_5:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_5, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_6:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_6, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_7:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_7, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_8:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_8, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_9:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_9, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_star:
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_S, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_sharp:
				// TONE_DTMF_P is the ToneGenerator constant for the # key, as TONE_DTMF_S is for
				// star.
				mToneGenerator.startTone(ToneGenerator.TONE_DTMF_P, DTMF_DURATION_MS);
				pressedNum(view.getTag());
				break;

			case R.id.btnKeypad_addcontact:
				doAddContact();
				break;
			case R.id.btnKeypad_call:
				// A number of a contact first offers the free call to that contact.
				if (VPHOContactManager.getInstance().getContactByPhoneNumber(tvTitle.getText().toString()) != null)
					showDialog(IDD_CONTACT_EXIST);
				else
					doCall();
				break;
			case R.id.btnKeypad_delete:
				int DTMF_DELETE=24;
				mToneGenerator.startTone(DTMF_DELETE, DTMF_DURATION_MS);
				deleteNum();				
				break;

			case R.id.credit_amount:
				showDialog(IDD_CREDIT_NOTIFICATION);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Length of each key tone in milliseconds, shared by every keypad case including delete.
	 */
	static final private int DTMF_DURATION_MS = 200;
	private ToneGenerator mToneGenerator;	
	/**
	 * Rewrites the buffer with a number picked through DialpadPack. A "+" number is kept as is, a
	 * leading "0" is dropped and replaced by the owner's country code, and any other number gets
	 * the code prepended. For example, with code "44", both "0207" and "207" become "44207". The
	 * view is not refreshed here; updateDisplay runs on resume.
	 */
	private DialpadPack.OnPhoneNumberSelectListener onPhoneNumberSelectListener = new DialpadPack.OnPhoneNumberSelectListener() {
		
		@Override
		public void onSelect(int contactId, String phoneNumber) {
			// Emptying the buffer first is what lets setDefaultPhoneNumber append the code, since
			// it only writes into an empty buffer.
			getPhoneBuilder().setLength(0);
			if(phoneNumber.startsWith("+"))
				getPhoneBuilder().append(phoneNumber);				
			else if(phoneNumber.startsWith("0"))
			{
				// replace the leading trunk zero with the owner's country code
				setDefaultPhoneNumber();
				getPhoneBuilder().append(phoneNumber.substring(1));
			}
			else
			{
				setDefaultPhoneNumber();
				getPhoneBuilder().append(phoneNumber);
			}
		}

	};


	/**
	 * Looks up every keypad view and attaches the shared listener. updateBalance runs after
	 * btnCredit is found, so the label is filled on creation.
	 */
	private void applyButtons() {

		btnKey_0 = (Button) findViewById(R.id.btnKeypad_0);
		btnKey_1 = (Button) findViewById(R.id.btnKeypad_1);
		btnKey_2 = (Button) findViewById(R.id.btnKeypad_2);
		btnKey_3 = (Button) findViewById(R.id.btnKeypad_3);
		btnKey_4 = (Button) findViewById(R.id.btnKeypad_4);
		btnKey_5 = (Button) findViewById(R.id.btnKeypad_5);
		btnKey_6 = (Button) findViewById(R.id.btnKeypad_6);
		btnKey_7 = (Button) findViewById(R.id.btnKeypad_7);
		btnKey_8 = (Button) findViewById(R.id.btnKeypad_8);
		btnKey_9 = (Button) findViewById(R.id.btnKeypad_9);
		btnKey_star = (Button) findViewById(R.id.btnKeypad_star);
		btnKey_sharp = (Button) findViewById(R.id.btnKeypad_sharp);
		btnKey_call = (Button) findViewById(R.id.btnKeypad_call);
		btnKey_add = (Button) findViewById(R.id.btnKeypad_addcontact);
		btnKey_del = (Button) findViewById(R.id.btnKeypad_delete);
		btnCredit  = (Button) findViewById(R.id.credit_amount);
		updateBalance();

		btnKey_0.setOnClickListener(keypadOnClickListener);
		btnKey_1.setOnClickListener(keypadOnClickListener);
		btnKey_2.setOnClickListener(keypadOnClickListener);
		btnKey_3.setOnClickListener(keypadOnClickListener);
		btnKey_4.setOnClickListener(keypadOnClickListener);
		btnKey_5.setOnClickListener(keypadOnClickListener);
		btnKey_6.setOnClickListener(keypadOnClickListener);
		btnKey_7.setOnClickListener(keypadOnClickListener);
		btnKey_8.setOnClickListener(keypadOnClickListener);
		btnKey_9.setOnClickListener(keypadOnClickListener);
		btnKey_star.setOnClickListener(keypadOnClickListener);
		btnKey_sharp.setOnClickListener(keypadOnClickListener);
		btnKey_call.setOnClickListener(keypadOnClickListener);
		btnKey_add.setOnClickListener(keypadOnClickListener);
		btnKey_del.setOnClickListener(keypadOnClickListener);
		btnCredit.setOnClickListener(keypadOnClickListener);
	}

	/**
	 * The native credit is divided by 10000 and shown to two decimals. For example, 12345 gives
	 * 1.2345, shown as "1.23" in black. 9999 gives 0.9999, which is below 1, so it is shown in
	 * red, yet it formats as "1.00".
	 */
	public void updateBalance() {
		int callcredit = NativeLib.svpGetCallCredit();
		// credit is stored in units of 1/10000
		double credit = callcredit/10000.0;
		String  creditString  = String.format("%.2f", credit);
		// btnCredit stays null until applyButtons has run, so earlier calls only compute the
		// value.
		if (btnCredit != null) {
			if (credit < 1)
				btnCredit.setTextColor(Color.RED);
			else {
				btnCredit.setTextColor(Color.BLACK);
			}
			btnCredit.setText(ActiveFrame.getTabContext().getResources().getString(R.string.account_credit)+": "+ creditString +"$");
		}
	}

	/**
	 * Posts updateBalance to the UI thread, so it can be triggered from NotifyRoutine on another
	 * thread.
	 */
	public void doUpdateBalance() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateBalance();
			}
		});
	}

	@Override
	public void NotifyRoutine(int userParam, int msg, int callId, int param) {
		switch (msg) {
		case 48:
			doUpdateBalance();
			break;
		case 2:
			onCallBack();
			break;	
		}		
	}
	private void updateDisplay() {
		// Works on a copy for the view, but also rewrites mPhone, so the stored number keeps the
		// "+" too. For example, "0044123" is shown and stored as "+44123".
		StringBuilder sb = new StringBuilder(getPhoneBuilder());
		// a leading "00" is shown and stored as "+"
		if(sb.length() > 0 && sb.indexOf("00") == 0) {
			sb.replace(0, 2, "+");
			mPhone.replace(0, 2, "+");				
		}
		tvTitle.setText(sb.toString());
	}

	private void doVPHOCall() {
		// Looks the contact up again by the shown number. This relies on it matching the contact
		// found when IDD_CONTACT_EXIST was opened.
		String phoneNumber = tvTitle.getText().toString();
		Contact contact = VPHOContactManager.getInstance().getContactByPhoneNumber(phoneNumber);		
		
		Intent intent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_CALLID", 0);
		bundle.putString("EXTRA_VNUMBER", contact.getVnumber());
		bundle.putString("EXTRA_VNAME", contact.getVname());
		intent.putExtras(bundle);
		// The true flag makes CallPack run startDefaultActivity before starting the voice call
		// screen. CallPack ignores both if it has no stored instance.
		CallPack.changeActivity(CallPack.Actions.SHOW_VOICE_CALL, intent, true);
		ActiveFrame.getMe().addInCallTab();
		// in-call tab
		ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
	}
	
	private void doCall() {
		String phoneNumber = tvTitle.getText().toString();
		// The number is cleaned with the owner's country code. Anything shorter than 5 characters
		// after cleaning produces no call and no message.
		phoneNumber = PhoneContactUtil.cleanNumber(phoneNumber, Country.getPhoneCodeByCountyPrefix(VPHOContactManager.getInstance().getOwnerCountry()));
		if(phoneNumber.length() >= 5) {
			int addressType = NativeLib.svpgetAddressType(phoneNumber);
			Log.d(LOG_TAG, "AddresType = "+ addressType + " Selected  " + CallAddressType.getAddrTypeString(addressType));
			CallAddressType.getAddrTypeString(addressType);
			Log.d(LOG_TAG, "Selected  " + CallAddressType.getAddrTypeString(addressType));
			// calls to anything other than a vnumber need call credit
			if(addressType != 1) {
					int callcredits = NativeLib.svpGetCallCredit();
					// Zero or negative credit opens IDD_SHOWCREDIT and stops; any positive amount
					// lets the call start.
					if(callcredits <= 0) {
						Log.d(LOG_TAG, "Make Call. Not enough callCredits: "+ callcredits);
						showDialog(IDD_SHOWCREDIT);
						return;
					}					
			}				
			Intent intent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
			Bundle bundle = new Bundle();
			bundle.putInt("EXTRA_CALLID", 0);
			bundle.putString("EXTRA_VNUMBER", phoneNumber);
			bundle.putString("EXTRA_VNAME", phoneNumber);
			// Marks the call as using the calling-out service, and passes the number as both
			// vnumber and name, unlike doVPHOCall, which sends the contact's own values.
			bundle.putBoolean("EXTRA_CALLING_OUT_SERVICE", true);
			intent.putExtras(bundle);
			CallPack.changeActivity(CallPack.Actions.SHOW_VOICE_CALL, intent, true);
			ActiveFrame.getMe().addInCallTab();
			// in-call tab
			ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
		}
		
	}
	private void doAddContact() {		
		// The add-contact button only asks DialpadPack to start number selection; the picked
		// number comes back through onPhoneNumberSelectListener.
		Activity parent = getParent();
		if(parent instanceof DialpadPack)
			DialpadPack.selectPhoneNumber();

	}

	private void deleteNum() {
		// On an empty buffer the index is -1 and nothing changes. Because "00" has already been
		// stored as "+", one delete removes that whole prefix.
		int index = getPhoneBuilder().length()-1;
		if (index >= 0) {
			getPhoneBuilder().deleteCharAt(index);
			updateDisplay();
		}
	}

	private void pressedNum(Object digit) {
		// Caps input at 22 characters, counting a leading "00" as one. For example, a 22-character
		// buffer starting with "00" gives 23 - 1 = 22 and still accepts a digit, while any other
		// 22-character buffer is refused.
		int len = getPhoneBuilder().length() + 1;
		// a leading "00" counts as one character ("+")
		if(getPhoneBuilder().indexOf("00") == 0) {
			len--;
		}
		if(len <= 22) {
			getPhoneBuilder().append(digit);
			updateDisplay();
		}
	}

    protected void doOpenCredits() {
    	String uriString = getApplicationContext().getResources().getString(R.string.uri_order);
    	if(!uriString.startsWith("http://") && !uriString.startsWith("https://"))
    		uriString = "http://"+uriString;
    	new Intent(getParent(), CreditActivity.class).putExtra("EXTRA_WEBVIEW_URL", uriString);
    }
	/**
	 * Empties the buffer without restoring the country code; setDefaultPhoneNumber does that on
	 * the next onResume.
	 */
	protected void doClearPhoneNumber() {
		getPhoneBuilder().setLength(0);
		updateDisplay();
	}
	

	/**
	 * Writes only into an empty buffer, only when an owner profile was loaded, and only when its
	 * country maps to a non-empty code; otherwise the buffer is left unchanged.
	 */
	protected void setDefaultPhoneNumber() {
		if (mCurProfile != null && getPhoneBuilder().length() <= 0) {
			String prefix = mCurProfile.getCountry();
			prefix = Country.getPhoneCodeByCountyPrefix(prefix);
			if (!TextUtils.isEmpty(prefix))
				getPhoneBuilder().append(prefix);
		}
	}

	/**
	 * Called from onResume and for native message 2; it has no body here.
	 */
	@Override
	public void onCallBack() {
		
	}
}
