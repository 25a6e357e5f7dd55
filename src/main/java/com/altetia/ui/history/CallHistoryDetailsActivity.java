/*
 * Shows the call history with one contact, named by the EXTRA_VNAME extra, and lets the user
 * delete single entries or call back. onCreate resolves the contact or builds an unknown one,
 * derives callType from the calling-out extra, then builds the header and loads the list; that
 * order matters because both steps read those fields. Tapping a row opens a managed yes/no dialog
 * that deletes the selected entry and reloads. The call button opens a voice/video popup, or dials
 * directly for calling-out history.
 */
package com.altetia.ui.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.EventInfoAdapter;
import com.altetia.bean.CallAddressType;
import com.altetia.bean.CallEventEntry;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.call.CallPack;
import com.altetia.ui.call.VideoCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.misc.ActivityPack;
import com.altetia.ui.viewholder.ProfileHeader;
import com.altetia.widget.ChatSharePopupWindow;

import java.util.ArrayList;

public class CallHistoryDetailsActivity extends ListActivity implements
		View.OnClickListener {
	private static final short IDD_SHOW_DELETE = 99;
	private ArrayList<CallEventEntry> eventInfoHistoryList = new ArrayList<CallEventEntry>();
	private EventInfoAdapter eventInfoHistoryListAdapter = null;
	private Button btnCall = null;
	private ChatSharePopupWindow mCallPopUpWindow = null;
	private ProfileHeader mProfileHeader = null;
	private ImageView btnAdd = null;
	private ImageView btnGear = null;
	private Contact mCurContact = null;
	private String mVname = "";
	// 33: regular call, 34: calling-out service
	private int callType = -1;
	/**
	 * Row last tapped, read when the delete dialog is confirmed; -1 until a row is tapped.
	 */
	private int mSelectedPosition = -1;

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
		if (v.getId() == R.id.history_desc_btncall) {
			// Calling-out history skips the voice/video choice and dials mVname through the
			// calling-out service.
			if (callType != 34) {
				showQuickAction(v);
			} else {
				doCallingOutService(mVname);
			}
		}
	}

	private void setupWidgets() {
		// The first child of the content frame is the root inflated from history_desc, from which
		// ProfileHeader takes its views.
		View root = ((ViewGroup) this.findViewById(android.R.id.content))
				.getChildAt(0);
		this.mProfileHeader = new ProfileHeader(root);
		// callType must already be set here, which onCreate ensures; calling-out history swaps the
		// header label for the calling-out string while still showing the dialed name.
		if (callType == 34) {
			mProfileHeader.fillFields(mCurContact);
			mProfileHeader.setUsername(ActiveFrame.getTabContext()
					.getResources().getString(R.string.history_callingout));
			mProfileHeader.setVName(mVname);
		} else {
			mProfileHeader.fillFields(mCurContact);
		}

		btnCall = (Button) this.findViewById(R.id.history_desc_btncall);
		btnCall.setOnClickListener(this);

		btnAdd = (ImageView) this.findViewById(R.id.btn_add);
		btnGear = (ImageView) this.findViewById(R.id.arrow);
		btnAdd.setVisibility(View.GONE);
		btnGear.setVisibility(View.GONE);
		registerForContextMenu(getListView());
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_desc);

		// The starting intent must carry extras, as the bundle is used without a null check.
		Bundle bundle = getIntent().getExtras();
		mVname = bundle.getString("EXTRA_VNAME");
		mCurContact = VPHOContactManager.getInstance().getContactByVName(mVname);

		// A name with no saved contact still gets a Contact through unknownContact, so later code
		// can use mCurContact directly.
		if (mCurContact == null) {
			mCurContact = new Contact();
			mCurContact.unknownContact(mVname);
		}

		// A missing flag defaults to false, giving the regular type 33.
		callType = bundle.getBoolean("EXTRA_CALLING_OUT_SERVICE",
				false) ? 34
				: 33;
		setupWidgets();
		fillData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		VPHOCallManager.getMe().clearCallHistoryBadge();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Kept in a field because showDialog builds the dialog once and reuses it, so its yes
		// handler has to read the current selection, not a value captured when the dialog was
		// created.
		mSelectedPosition = position;

		if (!isFinishing()) {
			showDialog(IDD_SHOW_DELETE);
		}
	}

	private void doDeletePosition(int position) {
		// Deletes by the entry's id, then reloads the whole list so the positions match the stored
		// history again.
		CallEventEntry event = eventInfoHistoryList.get(position);
		VPHOCallManager.getMe().deleteCallHistoryEntry(event.getId());
		fillData();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == IDD_SHOW_DELETE) {
			final VPHODialog clearListDialogBuilder = new VPHODialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = clearListDialogBuilder;

			clearListDialogBuilder.setTitle(ActiveFrame.getTabContext()
					.getResources().getString(R.string.choose_action));
			clearListDialogBuilder.setDescription(ActiveFrame.getTabContext()
					.getResources()
					.getString(R.string.history_onedeleteentry));

			clearListDialogBuilder.setPositiveButton(R.string.yes,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doDeletePosition(mSelectedPosition);
							clearListDialogBuilder.dismiss();
						}
					});

			clearListDialogBuilder.setNegativeButton(R.string.no,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clearListDialogBuilder.dismiss();
						}
					});

			// Not cancelable, so back and outside touches are ignored and no close button shows;
			// yes or no closes it.
			clearListDialogBuilder.setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	// Menu items: 1 = voice call, 2 = video call
	private ChatSharePopupWindow.OnMenuItemClickListener miOnClickListener = new ChatSharePopupWindow.OnMenuItemClickListener() {
		@Override
		public void onClick(View view, int itemId) {
			switch (itemId) {
			case 1: {
				doPopupVoiceCall(mCurContact, callType, mVname);
				break;
			}
			case 2: {
				doPopupVideoCall(mCurContact);
				break;
			}
			}

			mCallPopUpWindow = null;
		}
	};

	private void showQuickAction(View v) {
		mCallPopUpWindow = new ChatSharePopupWindow(v);
		mCallPopUpWindow.setOnMenuItemClickListener(miOnClickListener);
		View vp = (View) this.findViewById(R.id.titleloy);
		// h is the distance from the anchor's bottom to the bottom of the titleloy view: with a
		// 900-pixel layout and a button ending at 820, h = 80 is passed as the y offset.
		int h = vp.getHeight() - mCallPopUpWindow.getAnchorView().getBottom();
		mCallPopUpWindow.showLikeBottomQuickAction(0, h);
	}

	public void updateRecords() {
		// Posted to the UI thread so it can be called from any thread; it marks the current
		// adapter as arrow-less and refreshes its rows.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				EventInfoAdapter eventInfoAdapter = (EventInfoAdapter) getListAdapter();
				eventInfoAdapter.setArrow(false);
				if (eventInfoAdapter != null) {
					eventInfoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void fillData() {
		// The old list is emptied before the field is pointed at the freshly loaded one; a new
		// adapter is then set, so the screen shows the reloaded history.
		eventInfoHistoryList.clear();
		eventInfoHistoryList = VPHOCallManager.getMe().getCallHistory(getApplication(), mVname);

		eventInfoHistoryListAdapter = new EventInfoAdapter(this,
				eventInfoHistoryList);
		eventInfoHistoryListAdapter.setArrow(false);
		this.setListAdapter(eventInfoHistoryListAdapter);
		updateRecords();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first Back press (repeat count 0) returns false without reaching super, so this
	 * activity's own back handling never runs; repeats and all other keys pass through.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Offline shows an OK-only alert. No active call with type 34 dials through the calling-out
	 * service. An active call with type 33 either returns to the call screen, when this contact is
	 * already in it, or adds the contact as a participant. Every other combination starts a new
	 * voice call with call id 0.
	 */
	private void doPopupVoiceCall(Contact contact, int callMethod,
			String callNumber) {
		if (NativeLib.isInternetAvailable() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActiveFrame.getTabContext());
			builder.setMessage(
					getResources().getString(R.string.makesureinternet))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok), null);

			AlertDialog alert = builder.create();
			alert.show();
		} else if (VPHOCallManager.getActiveCallSet() == null
				&& callMethod == 34) {
			doCallingOutService(callNumber);
		} else if (VPHOCallManager.getActiveCallSet() != null
				&& callMethod == 33) {
			if (VPHOCallManager.getActiveCallSet()
					.contains(contact.getVname())) {
				Intent intent = new Intent(this.getParent(),
						VoiceCallActivity.class);
				CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
				ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
			} else {
				Intent resultIntent = new Intent(this.getParent(),
						CallPack.SHOW_VOICE_CALL_CLASS);
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_VNUMBER",
						contact.getVnumber());
				bundle.putString("EXTRA_VNAME", contact.getVname());
				resultIntent.putExtras(bundle);
				VPHOCallManager.isAddParticipant = true;
				CallPack.changeActivity("SHOW_VOICE_CALL",
						resultIntent, true);
				ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
			}
		} else {
			Intent intent = new Intent(this.getParent(),
					VoiceCallActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("EXTRA_CALLID", 0);
			bundle.putString("EXTRA_VNUMBER", contact.getVnumber());
			bundle.putString("EXTRA_VNAME", contact.getVname());
			intent.putExtras(bundle);
			CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
			ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
		}
	}

	private void doCallingOutService(String phoneNumber) {
		// Address type 1 skips the credit check; any other type needs a positive call credit, or
		// the method returns without any message.
		int addressType = NativeLib.svpgetAddressType(phoneNumber);
		CallAddressType.getAddrTypeString(addressType);
		if (addressType != 1) {
			int callcredits = NativeLib.svpGetCallCredit();
			if (callcredits <= 0) {
				return;
			}
		}

		Intent intent = new Intent(this.getParent(),
				VoiceCallActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("EXTRA_CALLID", 0);
		bundle.putBoolean("EXTRA_CALLING_OUT_SERVICE", true);
		bundle.putString("EXTRA_VNUMBER", phoneNumber);
		bundle.putString("EXTRA_VNAME", phoneNumber);
		intent.putExtras(bundle);
		CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
		ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
	}

	/**
	 * Offline shows the same alert as voice calls, and while any call is active this only returns
	 * to the voice call screen. Otherwise it frees video buffers and starts VideoCallActivity
	 * through the parent, which must be an ActivityPack for the cast to succeed.
	 */
	private void doPopupVideoCall(Contact contact) {
		if (NativeLib.isInternetAvailable() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActiveFrame.getTabContext());
			builder.setMessage(
					getResources().getString(R.string.makesureinternet))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok), null);

			AlertDialog alert = builder.create();
			alert.show();
		} else if (VPHOCallManager.getActiveCallSet() != null) {
			Intent intent = new Intent(this.getParent(),
					VoiceCallActivity.class);
			CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
			ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
		} else {
			NativeLib.svpfreeVideoBuffers(0);
			Intent intent = new Intent(this.getParent(),
					VideoCallActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("EXTRA_CALLID", 0);
			bundle.putString("EXTRA_VNAME", contact.getVname());
			bundle.putString("EXTRA_VNUMBER", contact.getVnumber());
			intent.putExtras(bundle);
			ActivityPack parentActivity = (ActivityPack) this.getParent();
			parentActivity.startActivity(intent);
		}
	}
}
