/*
 * Shows one conversation with a contact by loading the newest window of stored chat records into a
 * pull-to-refresh list, and each pull widens that window by a configured step. Sending text,
 * picking media through the parent ChatPack, starting calls from a popup, and adding or blocking
 * the contact first check connectivity or storage, and show a managed dialog when a check fails.
 * Native callbacks arrive through NotifyRoutine, updateRecords and updateStatus, which hop onto
 * the UI thread to update transfer progress, reload the list and set the header status line. The
 * activity registers itself with NativeLib while resumed and unregisters in onPause, where it also
 * saves the unsent draft per contact for setupWidgets to restore. The fields mChatMessage,
 * mResendChat and mDeletedChat each hold the single entry that the next transfer callback, resend
 * or delete acts on.
 */
package com.altetia.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.VPHONative;
import com.altetia.adapter.ChatMessAdapter;
import com.altetia.adapter.ChatMessAdapter.OnActionClickListener;
import com.altetia.adapter.ChatMessAdapter.OnResendClickListener;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.ChatEntry;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOCallManager;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOServerTransferManager;
import com.altetia.ui.call.CallPack;
import com.altetia.ui.call.VideoCallActivity;
import com.altetia.ui.call.VoiceCallActivity;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.dialog.VPHOProgressDialog;
import com.altetia.ui.misc.ActivityPack;
import com.altetia.ui.viewholder.ChattingHeader;
import com.altetia.util.AnimationUtil;
import com.altetia.util.EmojiUtil;
import com.altetia.util.Log;
import com.altetia.util.SharingUtil;
import com.altetia.util.StringUtil;
import com.altetia.util.VPHOUtil;
import com.altetia.widget.ChatSharePopupWindow;
import com.altetia.widget.EmoticonEditText;
import com.altetia.widget.RelativeLayoutSKB;
import com.altetia.widget.SoftKeyboardShownListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * Chatting activity displays chat messages between active user and contact.
 */

public class ChattingActivity extends ListActivity implements VPHONative, OnClickListener {
	private static final String LOG_TAG = "VPHO:ChattingActivity";

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; they must
	 * stay distinct, because the Activity caches one managed dialog per id.
	 */
	private static final short IDD_SHOW_ACTION = 1;
	private static final short IDD_SHOW_PROFILE_PICT = 4;
	private static final short IDD_SHOW_BLOCK_CONTACT = 6;
	private static final short IDD_SHOW_NOT_ARMV7 = 8;
	private static final short IDD_SHOW_NO_EXTERNAL = 9;
	private static final short IDD_SHOW_NO_INTERNET = 10;
	private static final short IDD_SHOW_GEOLOCATION = 11;

	/**
	 * Contact shown in this screen; onCreate always sets it, either to the stored contact or to a
	 * placeholder built with unknownContact for a name not in the contact list.
	 */
	private Contact mCurContact = null;
	/**
	 * Rebuilt on every FillData call, so any reference taken before a reload points to the old
	 * adapter.
	 */
	private ChatMessAdapter mChatMessAdapter = null;
	/**
	 * Progress dialog that onCreateDialog builds for IDD_SHOW_BLOCK_CONTACT; BlockContactTask
	 * dismisses it through dismissDialog.
	 */
	private VPHOProgressDialog blockContactDialog;
	/**
	 * Decoded chat background image, recycled in onDestroy.
	 */
	private Bitmap backGroundBitmap;
	/**
	 * Call popup created by showQuickAction and set back to null when a menu item is clicked; the
	 * keyboard listener repositions it only while it is non-null and showing.
	 */
	private ChatSharePopupWindow mChatSharePopupWindow = null;
	private ChattingHeader mChattingHeader = null;

	/**
	 * Entry that doDeleteChatRow removes; it is cleared only after a matching row was found and
	 * deleted.
	 */
	private ChatEntry mDeletedChat = null;
	/**
	 * Entry last resent; NotifyRoutine marks it status 2 on every transfer-finished callback and
	 * never clears it.
	 */
	private ChatEntry mResendChat = null;
	/**
	 * Entry whose download or upload is in progress; each new transfer overwrites it, and
	 * NotifyRoutine updates its progress and clears it when the transfer finishes.
	 */
	private ChatEntry mChatMessage = null;
	/**
	 * Created on the main thread with the activity, so runnables posted to it from worker threads
	 * touch the views on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Number of records FillData asks for; it starts at PREF_CHATMESS (default 30) and grows by
	 * that amount on each pull to refresh.
	 */
	private int increments;
	/**
	 * Backing list of the current adapter; FillData replaces it, and the long-click and resend
	 * handlers index it directly.
	 */
	private ArrayList<ChatEntry> chatEntries = new ArrayList<ChatEntry>();

	private Button btnShareFile = null;
	private Button btnCall = null;

	private Button btnAddContact = null;
	private Button btnBlockContact = null;
	private Button btnSend = null;
	private Button btnEmoticon = null;
	private EmoticonEditText etEnter = null;
	private LinearLayout llHeader = null;
	private LinearLayout llAddContact = null;

	private LinearLayout llMenu = null;
	private LinearLayout llPhoto = null;
	private LinearLayout llVideo = null;
	private LinearLayout llAudio = null;
	private LinearLayout llExist = null;
	private LinearLayout llGallery = null;
	private LinearLayout llEmoticon = null;
	private LinearLayout llBottom = null;

	private PullToRefreshListView mPullRefreshListView = null;
	private Button btnEmoticon1 = null;
	private Button btnEmoticon2 = null;
	private Button btnEmoticon3 = null;
	private Button btnEmoticon4 = null;
	private Button btnEmoticon5 = null;
	private Button btnEmoticon6 = null;
	private Button btnEmoticon7 = null;
	private Button btnEmoticon8 = null;
	private Button btnEmoticon9 = null;
	private Button btnEmoticon10 = null;
	private Button btnEmoticon11 = null;
	private Button btnEmoticon12 = null;
	private Button btnEmoticon13 = null;
	private Button btnEmoticon14 = null;

	/**
	 * Scale passed to both setEmojiText and replaceTextWithEmojiText, so inserted emoticons and
	 * emoticons restored from a saved draft render alike.
	 */
	private double EMOJI_RATIO = 0.75;

	/**
	 * Requires the EXTRA_VNAME extra, which names the contact; the window is kept on and untitled,
	 * and setupWidgets must run after setContentView because it looks up the inflated views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "ChattingActivity DEBUG . . . onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.chatting);
		String targetVName = this.getIntent().getExtras().getString("EXTRA_VNAME");
		mCurContact = VPHOContactManager.getInstance().getContactByVName(targetVName);
		if (mCurContact == null) {
			mCurContact = new Contact();
			mCurContact.unknownContact(targetVName);
		}

		setupWidgets();
	}

	/**
	 * Runs each time the screen comes forward: it switches the keyboard to resize mode, makes this
	 * the native chat target, reloads the records, asks for the contact's online state and clears
	 * notifications and the badge.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "Chatting DEBUG . . . onResume");

		// With resize mode the list shrinks above the keyboard, and the listener collapses the
		// panels and scrolls to the last row; onStop restores pan mode and drops the listener.
		ActiveFrame.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, softKeyboardShownListener);

		// From here until onPause, native callbacks such as NotifyRoutine and updateRecords reach
		// this activity.
		NativeLib.setChatting(this);
		NativeLib.setChatVName(mCurContact.getVname());
		doUpdateRecords(true);
		NativeLib.svpAskOnlineSingle(mCurContact.getVnumber(), "");
		VPHOChatManager.getInstance().clearChatNotification(this);
		// A failure while clearing the badge is ignored, so the rest of onResume still runs.
		try {
			VPHOChatManager.getInstance().clearChatBadge(mCurContact.getVname());
		}
		catch (Exception e) {
		}

		// The tab bar stays hidden while chatting and comes back in onStop.
		ActiveFrame.getMe().setTabVisibility(false);

		ActiveFrame.isNotKeyboardRelated = true;

		// The geolocation notice is shown at most once: it appears only while both flags are true,
		// and CHAT_ALERT_GEOLOCATION is then set to false straight away.
		boolean needToAlert = VPHOConfigManager.getConfigBoolean(ActiveFrame.getTabContext(), "CHAT_ALERT_GEOLOCATION",
				true);
		boolean isGeotaggingOn = VPHOConfigManager.getConfigBoolean(ActiveFrame.getTabContext(), "PREF_GEOTAGGING", true);
		if (needToAlert && isGeotaggingOn) {
			showDialog(IDD_SHOW_GEOLOCATION);
			VPHOConfigManager.setConfigBoolean(ActiveFrame.getTabContext(), "CHAT_ALERT_GEOLOCATION", false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Google analytics
		EasyTracker.getInstance().activityStart(this);
	}

	/**
	 * Undoes what onResume set on ActiveFrame, so that other tabs get their tab bar back and use
	 * pan mode again.
	 */
	public void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "Chatting DEBUG . . . onStop");

		ActiveFrame.getMe().setTabVisibility(true);
		ActiveFrame.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, null);

		ActiveFrame.isNotKeyboardRelated = false;
	}

	/**
	 * Saves the current draft under the contact's name, which setupWidgets reads back next time,
	 * and stops native callbacks from targeting this activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "Chatting DEBUG . . . onPause");

		VPHOConfigManager.setConfigString(this, mCurContact.getVname(), etEnter.getText().toString());
		NativeLib.setChatting(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "Chatting DEBUG . . . onDestroy");

		// It could be recycle faster
		if (backGroundBitmap != null) {
			backGroundBitmap.recycle();
			backGroundBitmap = null;
		}
	}

	/**
	 * Shared click handler for the fourteen emoticon buttons and the call, block, add, share-menu
	 * and send buttons.
	 */
	public void onClick(View v) {
		// Stays -1 for non-emoticon buttons, so the emoji insertion at the end of the method is
		// skipped for them.
		int emojiId = -1;
		switch (v.getId()) {
		case R.id.emoticon1:
			emojiId = 1;
			break;

		case R.id.emoticon2:
			emojiId = 2;
			break;

		case R.id.emoticon3:
			emojiId = 3;
			break;

		case R.id.emoticon4:
			emojiId = 4;
			break;

		case R.id.emoticon5:
			emojiId = 5;
			break;

		case R.id.emoticon6:
			emojiId = 6;
			break;

		case R.id.emoticon7:
			emojiId = 7;
			break;

		case R.id.emoticon8:
			emojiId = 8;
			break;

		case R.id.emoticon9:
			emojiId = 9;
			break;

		case R.id.emoticon10:
			emojiId = 10;
			break;

		case R.id.emoticon11:
			emojiId = 11;
			break;

		case R.id.emoticon12:
			emojiId = 12;
			break;

		case R.id.emoticon13:
			emojiId = 13;
			break;

		case R.id.emoticon14:
			emojiId = 14;
			break;

		case R.id.sharef:
			showQuickAction(v);
			break;

		// Blocking needs a connection; without one the no-internet dialog is shown unless the
		// activity is already finishing, since a dialog on a finishing activity cannot be shown.
		case R.id.addcontact_block:

			if (NativeLib.isInternetAvailable()) {
				doBlockContact();
			}
			else {
				if (!isFinishing()) {
					showDialog(IDD_SHOW_NO_INTERNET);
				}
			}
			break;

		// Stores the contact's name under is_request_to_add_contact, hands the contact to the
		// contact manager as a candidate, and fades out and hides the add/block bar.
		case R.id.addcontact_add:

			if (NativeLib.isInternetAvailable()) {
				VPHOConfigManager.setConfigString(this, "is_request_to_add_contact", mCurContact.getVname());
				VPHOContactManager.getInstance().addCanditate(mCurContact);
				VPHOContactManager.getInstance().addCandidateToContactList(0, false);
				AnimationUtil.runFadeOutAnimationOn(this, llAddContact);
				llAddContact.setVisibility(View.GONE);
			}
			else {
				if (!isFinishing()) {
					showDialog(IDD_SHOW_NO_INTERNET);
				}
			}

			break;

		// Toggles the file-sharing panel, hides the keyboard first so that the two do not overlap,
		// and always closes the emoticon panel.
		case R.id.chat_share:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etEnter.getWindowToken(), 0);
			if (llMenu.isShown()) {
				llMenu.setVisibility(View.GONE);
			}
			else {
				llMenu.setVisibility(View.VISIBLE);
			}

			llEmoticon.setVisibility(View.GONE);
			break;

		// Sends only when online; both panels are closed whether or not the send happened.
		case R.id.send:

			if (NativeLib.isInternetAvailable()) {
				doAddChatRecord();
			}
			else {
				if (!isFinishing()) {
					showDialog(IDD_SHOW_NO_INTERNET);
				}
			}

			llMenu.setVisibility(View.GONE);
			llEmoticon.setVisibility(View.GONE);
			break;
		}

		// For example, emoticon3 sets emojiId 3 and appends emojiSet[3] to the text; index 0 is
		// never used from here, and the cursor is then moved to the end of the text.
		if (emojiId > 0) {
			etEnter.setEmojiText(EmojiUtil.emojiSet[emojiId], etEnter.getText(), EMOJI_RATIO);
			int cursorPos = etEnter.length();
			Selection.setSelection(etEnter.getText(), cursorPos);
		}

	}

	/**
	 * Setup UI widgets
	 */
	private void setupWidgets() {

		// Looks up all views, wires listeners, restores the draft and background, and reads the
		// page size; llMenu is looked up later than the emoticon listener, which is fine because
		// that listener only reads it when clicked.
		etEnter = (EmoticonEditText) findViewById(R.id.entertext);
		btnSend = (Button) findViewById(R.id.send);
		btnCall = (Button) findViewById(R.id.sharef);
		btnShareFile = (Button) findViewById(R.id.chat_share);
		btnAddContact = (Button) findViewById(R.id.addcontact_add);
		btnBlockContact = (Button) findViewById(R.id.addcontact_block);
		llAddContact = (LinearLayout) findViewById(R.id.addcontact);
		btnEmoticon = (Button) findViewById(R.id.button_emoticon);
		llEmoticon = (LinearLayout) findViewById(R.id.chat_emoticon_holder);
		llBottom = (LinearLayout) findViewById(R.id.enteroy);
		llHeader = (LinearLayout) findViewById(R.id.titleloy);

		btnEmoticon1 = (Button) findViewById(R.id.emoticon1);
		btnEmoticon2 = (Button) findViewById(R.id.emoticon2);
		btnEmoticon3 = (Button) findViewById(R.id.emoticon3);
		btnEmoticon4 = (Button) findViewById(R.id.emoticon4);
		btnEmoticon5 = (Button) findViewById(R.id.emoticon5);
		btnEmoticon6 = (Button) findViewById(R.id.emoticon6);
		btnEmoticon7 = (Button) findViewById(R.id.emoticon7);
		btnEmoticon8 = (Button) findViewById(R.id.emoticon8);
		btnEmoticon9 = (Button) findViewById(R.id.emoticon9);
		btnEmoticon10 = (Button) findViewById(R.id.emoticon10);
		btnEmoticon11 = (Button) findViewById(R.id.emoticon11);
		btnEmoticon12 = (Button) findViewById(R.id.emoticon12);
		btnEmoticon13 = (Button) findViewById(R.id.emoticon13);
		btnEmoticon14 = (Button) findViewById(R.id.emoticon14);

		btnEmoticon1.setOnClickListener(this);
		btnEmoticon2.setOnClickListener(this);
		btnEmoticon3.setOnClickListener(this);
		btnEmoticon4.setOnClickListener(this);
		btnEmoticon5.setOnClickListener(this);
		btnEmoticon6.setOnClickListener(this);
		btnEmoticon7.setOnClickListener(this);
		btnEmoticon8.setOnClickListener(this);
		btnEmoticon9.setOnClickListener(this);
		btnEmoticon10.setOnClickListener(this);
		btnEmoticon11.setOnClickListener(this);
		btnEmoticon12.setOnClickListener(this);
		btnEmoticon13.setOnClickListener(this);
		btnEmoticon14.setOnClickListener(this);

		// Toggles the emoticon panel; the keyboard is hidden only when opening it, and the
		// file-sharing panel is always closed.
		btnEmoticon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				if (llEmoticon.isShown()) {
					llEmoticon.setVisibility(View.GONE);
				}
				else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etEnter.getWindowToken(), 0);

					llEmoticon.setVisibility(View.VISIBLE);
				}
				llMenu.setVisibility(View.GONE);
			}
		});

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Each pull starts a GetDataTask, which loads one more page of older messages and then
		// ends the refresh animation.
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetDataTask().execute();
			}
		});
		mPullRefreshListView.getRefreshableView().setOnItemLongClickListener(longClickList);
		llMenu = (LinearLayout) findViewById(R.id.chat_filesharing_holder);
		llPhoto = (LinearLayout) findViewById(R.id.chat_send_photo);
		llVideo = (LinearLayout) findViewById(R.id.chat_send_video);
		llAudio = (LinearLayout) findViewById(R.id.chat_send_audio);
		llExist = (LinearLayout) findViewById(R.id.chat_choose_existing);
		llGallery = (LinearLayout) findViewById(R.id.chat_media_gallery);

		// The four media options share one guard order: external storage is checked first, then
		// login and internet, so a device with neither storage nor connection sees only the
		// storage dialog.
		llPhoto.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (NativeLib.isExternalStorageAvailable() && NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable()) {
					doSendPhoto();
				}
				else if (!NativeLib.isExternalStorageAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_EXTERNAL);
					}
				}
				else if (!NativeLib.svpIsLoggedOn() || !NativeLib.isInternetAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_INTERNET);
					}
				}

				llEmoticon.setVisibility(View.GONE);
				llMenu.setVisibility(View.GONE);
			}
		});

		llVideo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (NativeLib.isExternalStorageAvailable() && NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable()) {
					doSendVideo();
				}
				else if (!NativeLib.isExternalStorageAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_EXTERNAL);
					}
				}
				else if (!NativeLib.svpIsLoggedOn() || !NativeLib.isInternetAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_INTERNET);
					}
				}

				llEmoticon.setVisibility(View.GONE);
				llMenu.setVisibility(View.GONE);
			}
		});

		llAudio.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (NativeLib.isExternalStorageAvailable() && NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable()) {
					doSendAudio();
				}
				else if (!NativeLib.isExternalStorageAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_EXTERNAL);
					}
				}
				else if (!NativeLib.svpIsLoggedOn() || !NativeLib.isInternetAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_INTERNET);
					}
				}

				llEmoticon.setVisibility(View.GONE);
				llMenu.setVisibility(View.GONE);
			}
		});

		llExist.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (NativeLib.isExternalStorageAvailable() && NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable()) {
					doSendExisting("image/*");
				}
				else if (!NativeLib.isExternalStorageAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_EXTERNAL);
					}
				}
				else if (!NativeLib.svpIsLoggedOn() || !NativeLib.isInternetAvailable()) {
					if (!isFinishing()) {
						showDialog(IDD_SHOW_NO_INTERNET);
					}
				}

				llEmoticon.setVisibility(View.GONE);
				llMenu.setVisibility(View.GONE);
			}
		});

		// Opens the media gallery only when the contact has at least one media file; otherwise the
		// click just closes the panels.
		llGallery.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Open gallery activity
				if (VPHOChatManager.getInstance().getMediaFile(mCurContact.getVname()).size() > 0) {
					doOpenMediaGallery();
				}

				llEmoticon.setVisibility(View.GONE);
				llMenu.setVisibility(View.GONE);
			}
		});

		btnShareFile.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnCall.setOnClickListener(this);
		btnAddContact.setOnClickListener(this);
		btnBlockContact.setOnClickListener(this);
		etEnter.clearFocus();

		// Restores the draft that onPause saved for this contact, turning emoticon codes back into
		// images at EMOJI_RATIO.
		etEnter.setText(EmojiUtil.getInstance().replaceTextWithEmojiText(VPHOConfigManager.getConfigString(
				ChattingActivity.this, mCurContact.getVname(), ""), this, EMOJI_RATIO));

		// Loads the custom chat background only when a path is set; on OutOfMemoryError it retries
		// once with inSampleSize 2, which halves each dimension and quarters the pixels, and it
		// shows no background if that fails too.
		if (!VPHOConfigManager.getConfigString(this, "PREF_CHAT_BACKGROUND", "").equals("")) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			try {
				this.backGroundBitmap = BitmapFactory.decodeFile(VPHOConfigManager.getConfigString(this,
						"PREF_CHAT_BACKGROUND", ""), options);
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
				System.gc();

				try {
					options.inSampleSize = 2;
					this.backGroundBitmap = BitmapFactory.decodeFile(VPHOConfigManager.getConfigString(this,
							"PREF_CHAT_BACKGROUND", ""), options);
				}
				catch (OutOfMemoryError e1) {
					this.backGroundBitmap = null;
				}
			}

			if (this.backGroundBitmap != null) {
				ImageView ivBackGround = (ImageView) findViewById(R.id.chat_background);
				ivBackGround.setImageDrawable(new BitmapDrawable(getResources(), this.backGroundBitmap));
			}
		}

		if (etEnter != null) {
			etEnter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					// When the input gains focus the keyboard is requested and the list jumps to
					// its last row, so that the newest message stays in view.
					if (hasFocus) {
						// Scroll to the bottom
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(etEnter, InputMethodManager.SHOW_IMPLICIT);

						if (mChatMessAdapter != null) {
							{
								int k = mChatMessAdapter.getCount();
								if (k > 0) {
									setSelection(k - 1);
								}

							}
						}
					}
				}
			});
		}

		// Splits the screen width unevenly between the two contact buttons; for a 480 pixel
		// display the block button gets 210 and the add button 270.
		int width = ActiveFrame.getDefaultDisplay().getWidth();
		btnBlockContact.setWidth(width / 2 - 30);
		btnAddContact.setWidth(width / 2 + 30);
		// The add/block bar appears only for a name the contact manager does not know, such as the
		// placeholder contact from onCreate.
		if (VPHOContactManager.getInstance().getContactByVName(mCurContact.getVname()) == null) {
			llAddContact.setVisibility(View.VISIBLE);
		}

		View mainLayout = (View) findViewById(android.R.id.tabhost);
		if (mainLayout instanceof RelativeLayoutSKB) {
			RelativeLayoutSKB resizeLayout = (RelativeLayoutSKB) mainLayout;
			resizeLayout.setSoftKeyboardShownListener(new SoftKeyboardShownListener() {

				public void onSoftKeyboardShown(boolean isShowing) {

				}
			});
		}

		// Files picked through the ChatPack parent come back through onFileSelectListener and are
		// sent with sendFile.
		Activity parent = getParent();
		if (parent instanceof ChatPack) {
			ChatPack parentChat = (ChatPack) parent;
			parentChat.setOnFileSelectListener(onFileSelectListener);
		}
		View head_view = (View) findViewById(R.id.titleloy);

		mChattingHeader = new ChattingHeader(head_view);
		mChattingHeader.fillFields(mCurContact);

		mChattingHeader.setOnPhotoClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!isFinishing()) {
					showDialog(IDD_SHOW_PROFILE_PICT);
				}
			}
		});

		// Initial page size for FillData; GetDataTask adds the same setting again on each pull.
		increments = VPHOConfigManager.getConfigInteger(ActiveFrame.getTabContext(), "PREF_CHATMESS", 30);
	}

	/**
	 * Long-press menu for a message row; which options it offers depends on the row's status and
	 * type.
	 */
	private OnItemLongClickListener longClickList = new OnItemLongClickListener() {
		final short IDD_COPY = 0;
		final short IDD_DELETE = 1;
		final short IDD_FORWARD = 2;

		final short IDD_RESEND = 4;

		// Returns false, so the long press is not reported as consumed.
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
			final VPHOListDialog chatActionDialog = new VPHOListDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			// The row id, not the clicked position, indexes chatEntries. A negative id or a day
			// separator (type 101, which carries the id of the day's first message) opens no dialog.
			final int intPos = (int) id;
			if (intPos >= 0 && chatEntries.get(intPos).getType() != VPHOConstant.BC_CHATTIME) {
				Log.d(LOG_TAG, "onItemLongClick position:" + intPos);
				final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();

				// Status 7 or 8 adds a Resend option at the top of the menu.
				if (chatEntries.get(intPos).getStatus() == 7
						|| chatEntries.get(intPos).getStatus() == 8) {
					customDialogEntries.add(new DialogEntry(getResources().getString(R.string.resend), R.drawable.list_logo_reinvite,
							IDD_RESEND));
				}

				// File rows get neither Copy nor Forward, so their menu is Delete only, or Resend
				// and Delete.
				if (chatEntries.get(intPos).getType() != VPHOConstant.BC_FILE) {
					customDialogEntries.add(new DialogEntry(getResources().getString(R.string.copy), R.drawable.list_logo_copy,
							IDD_COPY));
				}
				customDialogEntries.add(new DialogEntry(getResources().getString(R.string.delete), R.drawable.list_logo_delete,
						IDD_DELETE));
				if (chatEntries.get(intPos).getType() != VPHOConstant.BC_FILE) {
					customDialogEntries.add(new DialogEntry(getResources().getString(R.string.forwardvia),
							R.drawable.list_logo_forward, IDD_FORWARD));
				}

				chatActionDialog.setListEntries(new CustomDialogInfoAdapter(ChattingActivity.this, customDialogEntries));

				chatActionDialog.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The dialog row id indexes customDialogEntries, and the entry's own id
						// picks the action, so the switch does not depend on which options were
						// added.
						DialogEntry selectedEntry = customDialogEntries.get((int) id);
						switch (selectedEntry.getId()) {
						case IDD_COPY:
							StringUtil.copyToClipBoard(ChattingActivity.this, chatEntries.get(intPos).getMessage());
							break;
						case IDD_DELETE:
							mDeletedChat = chatEntries.get(intPos);
							doDeleteChatRow();
							break;
						case IDD_RESEND:
							mResendChat = chatEntries.get(intPos);
							doResendChat();
							break;
						case IDD_FORWARD: {
							Intent forwardIntent = new Intent(getParent(), ShareMessageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("EXTRA_TEXT_MESSAGE", chatEntries.get(intPos).getMessage());
							forwardIntent.putExtras(bundle);
							ChatPack.changeActivity("SHOW_CHAT_FORWARD", forwardIntent);
						}
							break;
						default:
							break;
						}

						chatActionDialog.dismiss();
					}
				});
				// The menu title is the message text, or the file name for file rows.
				if (chatEntries.get(intPos).getType() != VPHOConstant.BC_FILE) {
					chatActionDialog.setTitle(chatEntries.get(intPos).getMessage());
				}
				else {
					chatActionDialog.setTitle(chatEntries.get(intPos).getFileName());
				}

				chatActionDialog.setCancelable(true);
				chatActionDialog.show();
			}
			return false;
		}
	};

	/**
	 * Reacts to the keyboard: showing it closes both panels, and in every case the list is
	 * scrolled to its last row, an open call popup is repositioned and the tab bar is hidden
	 * again.
	 */
	private SoftKeyboardShownListener softKeyboardShownListener = new SoftKeyboardShownListener() {

		public void onSoftKeyboardShown(boolean isShowing) {
			if (isShowing) {
				llMenu.setVisibility(View.GONE);
				llEmoticon.setVisibility(View.GONE);
			}

			// The scroll is posted to mHandler from a new thread, so it runs later on the main
			// thread after the current callback has returned.
			if (mChatMessAdapter != null) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						mHandler.post(new Runnable() {

							public void run() {
								int k = mChatMessAdapter.getCount();
								if (k > 0) {
									setSelection(k - 1);

								}
							}
						});
					}
				});
				thread.start();
			}

			// Recomputes the popup offset the same way showQuickAction does, because the header's
			// height may change as the keyboard opens or closes.
			if (mChatSharePopupWindow != null) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						mHandler.post(new Runnable() {

							public void run() {
								if (mChatSharePopupWindow != null) {
									if (mChatSharePopupWindow.isShowing()) {
										View vp = (View) findViewById(R.id.titleloy);
										int i = vp.getHeight() - mChatSharePopupWindow.getAnchorView().getBottom();
										mChatSharePopupWindow.updateLikeBottomQuickAction(0, i);
									}
								}
							}
						});
					}
				});
				thread.start();
			}

			ActiveFrame.getMe().setTabVisibility(false);
		}
	};

	/**
	 * Resends mResendChat under its existing id: files go through the server transfer manager and
	 * text goes through svpSendSMSwithId, and then the list is redrawn.
	 */
	private void doResendChat() {
		if (!NativeLib.isInternetAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_SHOW_NO_INTERNET);
			}
		}
		else {

			ChatMessAdapter currentMessageList = (ChatMessAdapter) getListAdapter();

			if (mResendChat.getType() == VPHOConstant.BC_FILE) {
				VPHOServerTransferManager.resendFile(mResendChat.getId(), mCurContact.getVname(), mResendChat.getFileName());
			}
			else {

				NativeLib.svpSendSMSwithId(mCurContact.getVname(), mResendChat.getMessage(), mResendChat.getId());
			}
			currentMessageList.notifyDataSetChanged();
		}
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
	}

	/**
	 * Loads the latest chat records of the contact and binds them to a new adapter
	 */
	public synchronized int FillData() {
		// Rebuilds the list from the database: for 75 stored records and increments 30,
		// lowerBoundary is 45 and pull to refresh is enabled; for 20 records it is clamped from
		// -10 to 0 and pull to refresh is disabled.
		chatEntries.clear();
		int chatCount = VPHOChatManager.getInstance().getChatCount(mCurContact.getVname());
		int lowerBoundary = chatCount - increments;
		if (chatCount > increments) {
			mPullRefreshListView.setPullToRefreshEnabled(true);

		}
		else {
			mPullRefreshListView.setPullToRefreshEnabled(false);

		}
		if (lowerBoundary < 0) {
			lowerBoundary = 0;
		}
		// The stored list becomes both chatEntries and the new adapter's data, so the long-click
		// and resend handlers index the same list the adapter shows.
		chatEntries = VPHOChatManager.getInstance().getChat(mCurContact.getVname(), lowerBoundary, increments);
		mChatMessAdapter = new ChatMessAdapter(this, mCurContact, chatEntries);
		mChatMessAdapter.setOnActionClickListener(adapterActionListener);
		mChatMessAdapter.setOnButtonResendClickLIstener(resendActionListener);

		setListAdapter(mChatMessAdapter);

		// Returns the number of loaded records, which doUpdateRecords uses to decide whether to
		// scroll.
		return chatEntries.size();
	}

	/**
	 * Shows the call popup below the header: the vertical offset is the header height minus the
	 * anchor button's bottom edge.
	 */
	private void showQuickAction(View v) {
		mChatSharePopupWindow = new ChatSharePopupWindow(v);
		mChatSharePopupWindow.setOnMenuItemClickListener(miOnClickListener);
		View vp = (View) findViewById(R.id.titleloy);

		int h = vp.getHeight() - mChatSharePopupWindow.getAnchorView().getBottom();

		mChatSharePopupWindow.showLikeBottomQuickAction(0, h);
	}

	/**
	 * Open Media Gallery from Chatting
	 */
	private void doOpenMediaGallery() {
		// Opens the gallery inside the ChatPack stack, passing the contact's name as EXTRA_VNAME.
		Intent intent = new Intent(getParent(), MediaGalleryActivity.class);
		intent.putExtra("EXTRA_VNAME", mCurContact.getVname());
		ChatPack.changeActivity("SHOW_MEDIA_GALLERY", intent);
	}

	/**
	 * Starts or joins a voice call: with no active call set it opens a new call with call id 0 and
	 * adds the in-call tab; if this contact is already in a call it only shows that call screen;
	 * otherwise it marks the call as adding a participant.
	 */
	private void doVoiceCall() {
		if (!NativeLib.isInternetAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_SHOW_NO_INTERNET);
			}
		}
		else {
			ActiveFrame.getMe().ShowLoadingSpinner();
			Set<String> activeCalls = VPHOCallManager.getActiveCallSet();
			if (activeCalls != null) {
				if (activeCalls.contains(mCurContact.getVname())) {

					Intent intent = new Intent(getParent(), VoiceCallActivity.class);
					CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
					ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
				}
				else {
					Intent resultIntent = new Intent(getParent(), CallPack.SHOW_VOICE_CALL_CLASS);
					Bundle bundle = new Bundle();
					bundle.putString("EXTRA_VNUMBER", mCurContact.getVnumber());
					bundle.putString("EXTRA_VNAME", mCurContact.getVname());

					resultIntent.putExtras(bundle);
					VPHOCallManager.isAddParticipant = true;

					CallPack.changeActivity("SHOW_VOICE_CALL", resultIntent, true);
					ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
					ActiveFrame.getMe().DismissLoadingSpinner();
				}

			}
			else {

				Intent intent = new Intent(getParent(), VoiceCallActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("EXTRA_CALLID", 0);
				bundle.putString("EXTRA_VNUMBER", mCurContact.getVnumber());
				bundle.putString("EXTRA_VNAME", mCurContact.getVname());
				intent.putExtras(bundle);
				CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
				ActiveFrame.getMe().addInCallTab();
				ActiveFrame.changeTab(VPHOConstant.TAB_CALL);

			}
		}
	}

	private void doVideoCall() {

		if (!NativeLib.isInternetAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_SHOW_NO_INTERNET);
			}
		}
		else {
			ActiveFrame.getMe().ShowLoadingSpinner();
			Set<String> activeCalls = VPHOCallManager.getActiveCallSet();
			// While any active call set exists, the voice call screen is shown instead of starting
			// video; otherwise the video buffers are freed and the video call activity is started
			// from the tab context.
			if (activeCalls != null) {
				Intent intent = new Intent(getParent(), VoiceCallActivity.class);
				CallPack.changeActivity("SHOW_VOICE_CALL", intent, true);
				ActiveFrame.changeTab(VPHOConstant.TAB_CALL);
			}
			else {

				NativeLib.svpfreeVideoBuffers(0);
				Intent intent = new Intent(ActiveFrame.getTabContext(), VideoCallActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("EXTRA_CALLID", 0);
				bundle.putString("EXTRA_VNAME", mCurContact.getVname());
				bundle.putString("EXTRA_VNUMBER", mCurContact.getVnumber());
				intent.putExtras(bundle);
				ActiveFrame.getTabContext().startActivity(intent);

			}
		}

	}

	/**
	 * Shows the send-file dialog under the same storage, then login and internet, guard order as
	 * the media panel buttons.
	 */
	private void doPopupSendFiles() {
		if (NativeLib.isExternalStorageAvailable() && NativeLib.svpIsLoggedOn() && NativeLib.isInternetAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_SHOW_ACTION);
			}
		}
		else if (!NativeLib.isExternalStorageAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_SHOW_NO_EXTERNAL);
			}
		}
		else if (!NativeLib.svpIsLoggedOn() || !NativeLib.isInternetAvailable()) {
			if (!isFinishing()) {
				showDialog(IDD_SHOW_NO_INTERNET);
			}
		}
	}

	/**
	 * Update record
	 * 
	 * @param needreload
	 *            true to reload the records from the database
	 */
	public synchronized void doUpdateRecords(boolean needreload) {
		// Reloads only when needreload is true; after a reload with records, the list jumps to the
		// last row, but only when the adapter has more than one row.
		if (needreload) {
			int count = FillData();
			ChatMessAdapter currentMessageList = doRefresh();

			if (count > 0) {
				int i = currentMessageList.getCount();
				if (i > 1) {
					setSelection(i - 1);
				}
			}
		}
	}

	public void doUpdateStatus(String status) {
		mChattingHeader.setStatus(status);
	}

	/**
	 * refresh adpater
	 * 
	 */
	public synchronized ChatMessAdapter doRefresh() {
		// Redraws the current adapter, if any, and returns it, so callers can read its row count.
		ChatMessAdapter currentMessageList = (ChatMessAdapter) getListAdapter();
		if (currentMessageList != null) {
			currentMessageList.notifyDataSetChanged();
		}
		return currentMessageList;
	}

	/**
	 * Update list data
	 * 
	 * @param isUpdatePict
	 *            true if picture need to be updated
	 */
	public void updateRecords(final boolean isUpdatePict) {
		// We need to execute in the UI Thread
		runOnUiThread(new Runnable() {

			// The reload and the header update run on the UI thread, so this method may be called
			// from native code on any thread; the header is refilled from the contact manager's
			// copy of the contact.
			public void run() {
				doUpdateRecords(true);
				if (isUpdatePict) {
					mChattingHeader.fillFields(VPHOContactManager.getInstance().getContactByVName(mCurContact.getVname()));
				}
			}
		});

		// Notifications are cleared only while this window has focus, meaning the user is looking
		// at this chat.
		if (hasWindowFocus()) {
			runOnUiThread(new Runnable() {

				public void run() {
					VPHOChatManager.getInstance().clearChatNotification(ActiveFrame.getTabContext());
				}
			});
		}
		// Asks again for the contact's online state, which arrives later through updateStatus.
		NativeLib.svpAskOnlineSingle(mCurContact.getVnumber(), "");
	}

	/**
	 * update status
	 * 
	 * @param timeSeen
	 *            code
	 * @param lastSeenTime
	 * @param lastSeenDate
	 * @param finallocation
	 * 
	 */
	public void updateStatus(final int timeSeen, final String lastSeenTime, final String lastSeenDate, final String finallocation) {
		// Builds the header status text from timeSeen: below 0 means online, 0 today, 1 yesterday
		// and above 1 a date; for example timeSeen 1 with an empty location gives the yesterday
		// string, a space and lastSeenTime.
		runOnUiThread(new Runnable() {

			public void run() {
				String status = "";
				String location = finallocation;
				if (location == null) {
					location = "";
				}
				// A null location, or the text unknown or null, is treated as empty, so no from
				// clause is appended.
				if (location.equals("unknown") || location.equals("null")) {
					location = "";
				}

				if (timeSeen < 0) {
					if (location.length() > 0) {

						status = "online from " + location;
					}
					else {

						status = "online";
					}
				}
				else if (timeSeen == 0) {
					if (location.length() > 0) {
						status = getResources().getString(R.string.lastseentoday) + " " + lastSeenTime + " from " + location;
					}
					else {

						status = getResources().getString(R.string.lastseentoday) + " " + lastSeenTime;
					}
				}
				else if (timeSeen == 1) {
					if (location.length() > 0) {
						status = getResources().getString(R.string.lastseenyesterday) + " " + lastSeenTime + " from " + location;
					}

					else {

						status = getResources().getString(R.string.lastseenyesterday) + " " + lastSeenTime;
					}
				}
				else if (timeSeen > 1) {
					if (location.length() > 0) {
						status = getResources().getString(R.string.lastseen) + " " + lastSeenDate + " "
								+ getResources().getString(R.string.at) + " " + lastSeenTime + " from " + location;
					}
					else {
						status = getResources().getString(R.string.lastseen) + " " + lastSeenDate + " "
								+ getResources().getString(R.string.at) + " " + lastSeenTime;
					}
				}
				doUpdateStatus(status);
			}
		});
	}

	/**
	 * Add new chat record
	 */
	private void doAddChatRecord() {
		// Sends the typed text only when it is not blank; the field is cleared before the record
		// is added, and the list is scrolled to the last row when it has more than one row.
		if (etEnter != null) {
			String enterText = etEnter.getText().toString();
			Log.d(LOG_TAG, "etEnter new text: " + enterText);
			if (!enterText.trim().equals("")) {
				etEnter.setText("");
				VPHOChatManager.getInstance().addNewRecord(mCurContact.getVname(), enterText);

				ChatMessAdapter currentMessageList = (ChatMessAdapter) getListAdapter();
				currentMessageList.notifyDataSetChanged();
				int i = currentMessageList.getCount();
				if (i > 1) {
					setSelection(i - 1);
				}
			}
		}
	}

	/**
	 * delete chat record
	 */
	private void doDeleteChatRow() {
		// Searches chatEntries by id rather than by reference; on a match it deletes the local
		// file of a file entry, deletes the database row and removes the list item, then reloads
		// through updateRecords.
		if (mDeletedChat != null) {

			boolean delete = false;
			int lengthAdapters = chatEntries.size();
			for (int i = 0; i < lengthAdapters; i++) {
				ChatEntry tempActivityInfo = chatEntries.get(i);
				if (tempActivityInfo.getId() == mDeletedChat.getId()) {

					// Delete file
					if (mDeletedChat.getType() == VPHOConstant.BC_FILE) {
						File file = new File(mDeletedChat.getLocalFileName());
						if (file.exists()) {
							file.delete();
						}
					}

					VPHOChatManager.getInstance().deleteChatEntryFromDB(mDeletedChat.getId());
					delete = true;
					chatEntries.remove(i);
				}

				if (delete) {
					break;
				}
			}
			// When no row matched, mDeletedChat stays set and nothing is reloaded.
			if (delete) {
				mDeletedChat = null;
				updateRecords(false);
			}
		}
	}

	/**
	 * Builds each managed dialog once per id; the Activity reuses the cached instance on later
	 * showDialog calls, so content set here, such as the profile picture, is fixed when the dialog
	 * is first created.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog pictDialog;
		switch (id) {
		// Send-file dialog whose entry ids 0 to 3 map to photo, video, audio and choosing an
		// existing image.
		case IDD_SHOW_ACTION:
			final VPHOListDialog actionDialog = new VPHOListDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
			customDialogEntries.add(new DialogEntry(getResources().getString(R.string.cmc_send_photo), R.drawable.list_logo_photo, 0));
			customDialogEntries.add(new DialogEntry(getResources().getString(R.string.cmc_send_video), R.drawable.list_logo_video, 1));
			customDialogEntries.add(new DialogEntry(getResources().getString(R.string.cmc_send_audio), R.drawable.list_logo_audionote,
					2));
			customDialogEntries.add(new DialogEntry(getResources().getString(R.string.cmc_choose_ex), R.drawable.list_logo_existing, 3));
			actionDialog.setListEntries(new CustomDialogInfoAdapter(ChattingActivity.this, customDialogEntries));
			actionDialog.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DialogEntry selectedEntry = customDialogEntries.get((int) id);

					switch (selectedEntry.getId()) {

					case 0:
						doSendPhoto();
						break;
					case 1:
						doSendVideo();
						break;
					case 2:
						doSendAudio();
						break;

					case 3:
						doSendExisting("image/*");
						break;
					}

					actionDialog.dismiss();
				}
			});
			actionDialog.setTitle(getResources().getString(R.string.choose_action));
			actionDialog.setCancelable(true);
			pictDialog = actionDialog;
			break;

		case IDD_SHOW_NOT_ARMV7: {
			final VPHODialog notArmBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			notArmBuilder.setTitle(getString(R.string.sorry));
			notArmBuilder.setNegativeButton(R.string.cancel, new OnClickListener() {
				public void onClick(View v) {
					notArmBuilder.cancel();
				}
			});
			notArmBuilder.setCancelable(true);
			notArmBuilder.setDescription(getString(R.string.armnotsupport));
			pictDialog = notArmBuilder;
			break;
		}
		// Not cancelable, so only the OK button closes the storage warning.
		case IDD_SHOW_NO_EXTERNAL: {

			final VPHODialog builder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			pictDialog = builder;
			builder.setTitle(getResources().getString(R.string.problemhappen));
			builder.setDescription(getResources().getString(R.string.noexternalstorage));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(View v) {

					builder.dismiss();
				}
			});
			break;
		}

		case IDD_SHOW_NO_INTERNET: {
			final VPHODialog alertInternetDialog = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);

			alertInternetDialog.setTitle(getResources().getString(R.string.problemhappen));
			alertInternetDialog.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(View v) {
					alertInternetDialog.cancel();
				}
			});

			alertInternetDialog.setCancelable(true);
			alertInternetDialog.setDescription(getResources().getString(R.string.makesureinternet));
			pictDialog = alertInternetDialog;
			break;
		}
		// Shows the contact's last picture full size; a tap outside closes it.
		case IDD_SHOW_PROFILE_PICT: {

			pictDialog = new Dialog(ActiveFrame.getTabContext());
			pictDialog.setCanceledOnTouchOutside(true);
			pictDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			pictDialog.setContentView(R.layout.photo_dialog);

			ImageView previewImage = (ImageView) pictDialog.findViewById(R.id.ivPreviewImage);

			previewImage.setImageBitmap(mCurContact.getLastPictureBitmap());
			break;
		}
		// Progress dialog shown while blocking; the blocking itself is started in onPrepareDialog,
		// which runs each time the dialog is shown.
		case IDD_SHOW_BLOCK_CONTACT: {

			String bl = getResources().getString(R.string.blocking_contact);

			blockContactDialog = new VPHOProgressDialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);

			blockContactDialog.setMessage(bl);
			pictDialog = blockContactDialog;
			break;
		}
		// Not cancelable, so the user must answer: Yes turns geotagging off and No keeps it on.
		case IDD_SHOW_GEOLOCATION: {
			final VPHODialog geoBuilder = new VPHODialog(ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			geoBuilder.setTitle(getResources().getString(R.string.problemhappen));
			geoBuilder.setDescription(getResources().getString(R.string.alert_geolocation));
			geoBuilder.setCancelable(false);
			geoBuilder.setPositiveButton(R.string.yes, new OnClickListener() {
				public void onClick(View v) {
					VPHOConfigManager.setConfigBoolean(ActiveFrame.getTabContext(), "PREF_GEOTAGGING", false);
					geoBuilder.dismiss();
				}
			});

			geoBuilder.setNegativeButton(R.string.no, new OnClickListener() {
				public void onClick(View v) {
					VPHOConfigManager.setConfigBoolean(ActiveFrame.getTabContext(), "PREF_GEOTAGGING", true);
					geoBuilder.dismiss();
				}
			});
			pictDialog = geoBuilder;
			break;
		}
		default:
			pictDialog = super.onCreateDialog(id);
			break;
		}
		return pictDialog;
	}

	/**
	 * Starts a new BlockContactTask every time the block dialog is shown, including reuse of the
	 * cached dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case IDD_SHOW_BLOCK_CONTACT:
			BlockContactTask blockTask = new BlockContactTask();
			blockTask.execute(2);
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Private AsyncTask BlockContactTask implementation for block contact
	 * 
	 */
	private class BlockContactTask extends AsyncTask<Integer, Integer, Long> {
		/**
		 * Blocks the contact off the UI thread and then waits two seconds, so the progress dialog
		 * stays visible for at least that long.
		 */
		@Override
		protected Long doInBackground(Integer... urls) {
			long totalSize = 0;
			VPHOContactManager.getInstance().blockContact(mCurContact.getVname());
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			return totalSize;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// Dismissing may throw if the dialog was never shown; the exception is ignored so the
			// navigation below still happens.
			try {
				dismissDialog(IDD_SHOW_BLOCK_CONTACT);
			}
			catch (Exception e) {
			}
			// After blocking, the chat stack goes back to its default activity and leaves this
			// conversation.
			ChatPack.startDefaultActivity();
		}
	}

	/**
	 * Menu for the adapter's resend button, offering Resend and Delete for the entry at the given
	 * position; its ids 1 and 2 are its own and unrelated to the long-press menu's ids.
	 */
	private OnResendClickListener resendActionListener = new OnResendClickListener() {
		static final int IDD_DELETE = 1;
		static final int IDD_RESEND = 2;

		public void onClick(final ChatEntry chatmess, final int position, int actionId) {

			final VPHOListDialog resendDialog = new VPHOListDialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			final ArrayList<DialogEntry> resendDialogEntries = new ArrayList<DialogEntry>();
			final int selectedPos = position;

			resendDialogEntries.add(new DialogEntry(getResources().getString(R.string.resend), R.drawable.list_logo_reinvite, IDD_RESEND));

			resendDialogEntries.add(new DialogEntry(getResources().getString(R.string.delete), R.drawable.list_logo_delete, IDD_DELETE));

			resendDialog.setListEntries(new CustomDialogInfoAdapter(ChattingActivity.this, resendDialogEntries));

			resendDialog.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					DialogEntry selectedEntry = resendDialogEntries.get((int) id);
					switch (selectedEntry.getId()) {
					case IDD_DELETE:
						// Indexes chatEntries with the adapter position captured when the menu
						// opened, not with the clicked dialog row.
						mDeletedChat = chatEntries.get(selectedPos);
						doDeleteChatRow();
						break;
					case IDD_RESEND:
						mResendChat = chatEntries.get(selectedPos);
						doResendChat();
						break;
					}

					resendDialog.dismiss();
				}
			});

			// Types 2 and 3 use the message text as the title; any other type uses the file name
			// cleaned by cleanLastMessage.
			if (chatEntries.get(position).getType() != 3
					&& chatEntries.get(position).getType() != 2) {
				resendDialog.setTitle(StringUtil.cleanLastMessage(chatEntries.get(position).getFileName(), ChattingActivity.this));
			}
			else {
				resendDialog.setTitle(chatEntries.get(position).getMessage());
			}

			resendDialog.setCancelable(true);
			resendDialog.show();

		}
	};

	/**
	 * Dispatches row buttons by action id: 101 downloads, 102 opens the local file, 103 forwards
	 * it, 104 starts the upload task; the transfer cases also set mChatMessage so that
	 * NotifyRoutine can update that entry.
	 */
	private OnActionClickListener adapterActionListener = new OnActionClickListener() {

		public void onAction(ChatEntry chatmess, int position, int actionId) {
			switch (actionId) {
			case 101:
				DownloadFileTask task = new DownloadFileTask(chatmess);
				mChatMessage = chatmess;
				task.execute(0);
				break;

			case 102:
				doFileOpen(chatmess.getLocalFileName());
				break;

			case 103:
				doFileForward(chatmess.getLocalFileName());
				break;

			case 104: {
				UploadFileTask uTask = new UploadFileTask(chatmess);
				mChatMessage = chatmess;
				uTask.execute(0);
			}
			break;

			default:
				break;
			}
		}
	};

	/**
	 * Handles the call popup; after any item the popup is dismissed and its field is set to null.
	 */
	private ChatSharePopupWindow.OnMenuItemClickListener miOnClickListener = new ChatSharePopupWindow.OnMenuItemClickListener() {

		public void onClick(View v, int itemId) {
			switch (itemId) {
			// Any other id only dismisses the popup.
			case ChatSharePopupWindow.MI_VOICECALL:
				doVoiceCall();
				break;
			case ChatSharePopupWindow.MI_VIDEOCALL:

				doVideoCall();
				break;

			}
			mChatSharePopupWindow.dismiss();
			mChatSharePopupWindow = null;
		}
	};

	/**
	 * Private AsyncTask GetDataTask implementation for LoadMore older messages
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// The reload is posted to the UI thread, and the task then returns at once, so
			// onPostExecute can end the refresh animation before the posted reload has run.
			runOnUiThread(new Runnable() {

				public void run() {
					// Grows the window by one page and reloads; with 30 rows before and 60 after,
					// the selection moves to row 31, near the rows that were shown before the
					// load.
					increments += VPHOConfigManager.getConfigInteger(ActiveFrame.getTabContext(), "PREF_CHATMESS", 30);
					int oldDataCount = mChatMessAdapter.getCount();
					FillData();
					int newDataCount = mChatMessAdapter.getCount();
					setSelection(newDataCount - oldDataCount + 1);
				}
			});

			return new String[] { "" };

		}

		@Override
		protected void onPostExecute(String[] result) {
			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Private AsyncTask DownloadFileTask implementation for download file in
	 * chatmess
	 * 
	 */
	private class DownloadFileTask extends AsyncTask<Integer, Integer, Long> {

		/**
		 * Entry whose row shows the download; its file name is read once, in the constructor.
		 */
		ChatEntry message = null;
		String fileName = "";

		public DownloadFileTask(ChatEntry message) {
			this.message = message;
			fileName = message.getFileName();
		}

		/**
		 * Marks the entry as status 1 with progress 0 of 100 before the transfer starts, so that
		 * the row shows a progress state right away.
		 */
		protected void onPreExecute() {
			message.setStatus(1);
			message.setProgress(0, 100);
			mChatMessAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Integer... args) {
			// Starts the transfer into the VPHOFiles folder under the home directory. The rows are
			// marked received by NotifyRoutine once the transfer has finished without error.
			NativeLib.svpReceiveFileThruServer(VPHOConstant.VPHOHomeDir + "/" + "VPHOFiles", fileName);

			// Reports 0 of 100 once; later progress arrives through NotifyRoutine message 51.
			publishProgress(0, 100);
			return (long) message.getProgressCurrent();
		}

		protected void onProgressUpdate(Integer... progress) {
			message.setProgress(progress[0], progress[1]);
			mChatMessAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Long result) {

		}

	}

	/**
	 * Private AsyncTask UploadFileTask implementation for upload file in
	 * chatmess
	 * 
	 */
	private class UploadFileTask extends AsyncTask<Integer, Integer, Long> {

		/**
		 * Entry whose row shows the upload; onPreExecute marks it status 4 with progress 0 of 100.
		 */
		ChatEntry message = null;

		public UploadFileTask(ChatEntry message) {
			this.message = message;
		}

		protected void onPreExecute() {
			message.setStatus(4);
			message.setProgress(0, 100);
			mChatMessAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Integer... args) {

			publishProgress(0, 100);
			return (long) message.getProgressCurrent();
		}

		protected void onProgressUpdate(Integer... progress) {
			message.setProgress(progress[0], progress[1]);
			mChatMessAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Long result) {

		}

	}

	/**
	 * Sends a picked file to the contact, redraws the list, selects the last row and then nudges
	 * the list by 28 pixels on medium density or 10 on low density, leaving other densities as
	 * they are.
	 */
	private void sendFile(String fileName) {
		ChatMessAdapter currentChatList = (ChatMessAdapter) getListAdapter();

		VPHOServerTransferManager.sendFile(mCurContact.getVname(), fileName);

		currentChatList.notifyDataSetChanged();
		int i = currentChatList.getCount();
		setSelection(i - 1);

		final DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			getListView().scrollBy(0, 28);
			break;
		case DisplayMetrics.DENSITY_LOW:
			getListView().scrollBy(0, 10);
			break;
		}
	}

	/**
	 * Opens the photo picker of the parent ChatPack
	 */
	private void doSendPhoto() {
		// Runs a garbage collection before opening the photo picker; nothing happens when the
		// parent is not a ChatPack.
		System.gc();
		Activity parent = getParent();
		if (parent instanceof ChatPack) {
			ChatPack.selectPhotoFile();
		}
	}

	private void doSendVideo() {
		Activity parent = getParent();
		if (parent instanceof ChatPack) {
			ChatPack.selectVideoFile();
		}
	}

	private void doSendAudio() {
		Activity parent = getParent();
		if (parent instanceof ChatPack) {
			ChatPack.selectAudioFile();
		}
	}

	private void doSendExisting(String mediaType) {
		Activity parent = getParent();
		if (parent instanceof ChatPack) {
			ChatPack.selectExistFile(mediaType);
		}
	}

	/**
	 * Opens a local file in whatever viewer handles its MIME type; when no activity can handle it,
	 * the ActivityNotFoundException is ignored and nothing opens.
	 */
	private void doFileOpen(String fullFileName) {
		String mime = VPHOUtil.getMimeByFileName(fullFileName);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fullFileName)), mime);
		try {
			startActivity(intent);
		}

		catch (ActivityNotFoundException e) {
		}

	}

	private void doFileForward(String fullFileName) {
		SharingUtil.doFileForward(fullFileName, mCurContact, ActiveFrame.getTabContext(), getResources());
	}

	/**
	 * Called by ChatPack after the user picks a file; the pick type is ignored and every file goes
	 * through sendFile.
	 */
	private ActivityPack.OnFileSelectListener onFileSelectListener = new ActivityPack.OnFileSelectListener() {

		public void onSelect(final int pickType, String fileName) {
			sendFile(fileName);
		}

	};

	@Override
	public void onCallBack() {
	}

	/**
	 * Native callback: message 4 means a transfer finished and message 51 reports progress, where
	 * param is the percent done for the tracked entry; other messages are only logged.
	 */
	public void NotifyRoutine(int uparam, final int msg, int pcall, final int param) {
		Log.d(LOG_TAG, "Chatting NotifyRoutine uparam:" + uparam + " msg:" + msg + " pcall:" + pcall + " param:" + param);
		switch (msg) {

		// Transfer finished. A download (op 11) without error marks every file row carrying its
		// file name as status 2 with end 0. The tracked entries are marked status 2, and then
		// mChatMessage is cleared while mResendChat is kept.
		case 4:
			if (pcall == 11 && param == 0 && mChatMessage != null && NativeLib.sDatabase != null) {
				NativeLib.sDatabase.execSQL("UPDATE chats set status='2',end='0' where type='4' and message = ?",
						new Object[] { mChatMessage.getFileName() });
			}
			// All entry and adapter changes happen on the UI thread, even though the database
			// update above runs on the calling thread.
			runOnUiThread(new Runnable() {

				public void run() {
					if (mChatMessage != null) {
						mChatMessage.setStatus(2);
					}
					if (mResendChat != null) {
						mResendChat.setStatus(2);
					}
					mChatMessAdapter.notifyDataSetChanged();
					mChatMessage = null;
				}
			});

			break;
		// Progress is applied only while an entry is tracked; it is checked again inside the
		// runnable because message 4 may clear mChatMessage before the runnable runs.
		case 51:

			if (mChatMessage != null) {

				runOnUiThread(new Runnable() {

					public void run() {
						if (mChatMessage != null) {
							mChatMessage.setProgress(param, 100);
						}
						mChatMessAdapter.notifyDataSetChanged();
					}
				});
			}

			break;

		}

	}

	/**
	 * Showing the block dialog is enough to start blocking, because onPrepareDialog launches
	 * BlockContactTask.
	 */
	protected void doBlockContact() {
		if (!isFinishing()) {
			showDialog(IDD_SHOW_BLOCK_CONTACT);
		}
	}

	/**
	 * Back closes the file-sharing panel first, then the emoticon panel, and leaves the screen
	 * only when neither is open.
	 */
	public void onBackPressed() {
		if (llMenu.isShown()) {
			llMenu.setVisibility(View.GONE);
		}
		else if (llEmoticon.isShown()) {
			llEmoticon.setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Hands native code this activity as its context.
	 */
	@Override
	public Context getContext() {
		return this;
	}

}
