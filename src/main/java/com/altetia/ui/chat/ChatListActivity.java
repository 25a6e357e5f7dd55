/*
 * Shows the stored conversations, opens one on tap, and offers open or delete on a long press; a
 * button starts a new chat. The list is reloaded from the chat manager on every resume and
 * whenever updateRecords is called. updateRecords may be called from any thread and posts its work
 * to the UI thread. While resumed, the screen is registered with NativeLib. Open, new-chat and
 * delete actions hand intents to ChatPack, and OrderAdapter draws each row from the shared
 * mChatList.
 */
package com.altetia.ui.chat;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.adapter.CustomDialogInfoAdapter;
import com.altetia.bean.ChatListEntry;
import com.altetia.bean.Contact;
import com.altetia.bean.DialogEntry;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.manager.VPHOLockManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.dialog.VPHOListDialog;
import com.altetia.ui.viewholder.BaseChatViewHolder;
import com.altetia.ui.viewholder.ChatViewHolder;
import com.altetia.util.Log;
import com.altetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ChatListActivity extends ListActivity implements View.OnClickListener {
	private static final String LOG_TAG = "VPHO:ChatListActivity";

	/**
	 * Dialog id passed to showDialog and handled in onCreateDialog when the user has no approved
	 * contact to chat with.
	 */
	private static final short ERROR_NOAPPROVECONTACT = 99;
	/**
	 * Ids of the long-press menu entries. Because they are final with constant values, they can
	 * serve as case labels in the menu's switch.
	 */
	final int IDD_OPEN = 0;
	final int IDD_DELETE = 1;

	// Initialize list
	private Vector<ChatListEntry> mChatList = new Vector<ChatListEntry>();

	/**
	 * Entry picked for deletion from the long-press menu. It is set just before doDelete and
	 * cleared once the delete succeeds.
	 */
	private ChatListEntry mDeletedActivityInfo = null;

	private TextView tvTitleName = null;
	private Button btnCross = null;
	private Button btnAddChat = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG, "ChatListActivity DEBUG . . . onCreate");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.chatactivity);

		setupWidgets();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "ChatListActivity DEBUG . . . onResume");

		// NativeLib holds this screen only between resume and pause; onPause clears it again.
		NativeLib.setChat(this);
		VPHOChatManager.getInstance().clearChatNotification(this);
		ActiveFrame.getMe().setTabVisibility(true);
		VPHOLockManager.ProximityUnlock();
		fillChatData();
	}

	@Override
	public void onPause() {
		super.onPause();
		NativeLib.setChat(null);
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		doOpen(position);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.chatactivity_add) {
			// Hides the tab bar before the new-chat screen is pushed. Without an approved contact,
			// the error dialog is shown instead, unless the activity is already finishing.
			if (VPHOContactManager.getInstance().isApprovedContactAvailable()) {
				ActiveFrame.getMe().setTabVisibility(false);
				Intent addNewChatActivity = new Intent(getParent(), AddNewChatActivity.class);
				ChatPack.changeActivity(ChatPack.Actions.SHOW_ADD_NEW_CHAT, addNewChatActivity);
			} else {
				if (!isFinishing()) {
					showDialog(ERROR_NOAPPROVECONTACT);
				}
			}

		}
	}

	private void setupWidgets() {
		tvTitleName = (TextView) findViewById(R.id.titleName);
		tvTitleName.setText(R.string.chats);

		btnCross = (Button) findViewById(R.id.btwithcross);
		btnCross.setBackgroundResource(R.drawable.buttonyellowlong);

		btnAddChat = (Button) findViewById(R.id.chatactivity_add);
		btnAddChat.setOnClickListener(this);

		AdapterView.OnItemLongClickListener longClickList = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				final VPHOListDialog chatActionDialog = new VPHOListDialog(ActiveFrame
						.getTabContext(), R.style.Theme_Transparent);

				
				// arg3 is the row id, which for an ArrayAdapter equals the position, so it indexes
				// mChatList directly. The menu clicks read this captured value later.
				final int position = (int)arg3;

				final ArrayList<DialogEntry> customDialogEntries = new ArrayList<DialogEntry>();
				customDialogEntries
						.add(new DialogEntry(ChatListActivity.this.getResources().getString(
								R.string.open), R.drawable.list_logo_sms, IDD_OPEN));
				customDialogEntries
						.add(new DialogEntry(ChatListActivity.this.getResources().getString(
								R.string.delete), R.drawable.list_logo_delete, IDD_DELETE));

				chatActionDialog.setListEntries(new CustomDialogInfoAdapter(
						ChatListActivity.this, customDialogEntries));
				chatActionDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {	
						DialogEntry selectedEntry = customDialogEntries.get((int) arg3);
						switch (selectedEntry.getId()) {
						case IDD_OPEN:
							doOpen(position);
							break;
						case IDD_DELETE:
							// The entry is recorded first because doDelete matches by name, not by
							// index.
							mDeletedActivityInfo = mChatList.get(position);
							doDelete();
							break;
						default:
							break;
						}

						chatActionDialog.dismiss();
					}
				});

				ChatListEntry chatInfo = mChatList.get(position);
				Contact curContact = VPHOContactManager.getInstance().getContactByVName(
						chatInfo.getVName());
				// The title uses the contact's full name when the contact manager knows the name;
				// otherwise it uses the chat name passed through StringUtil.removeVN.
				if (curContact != null) {
					chatActionDialog.setTitle(new StringBuilder(ChatListActivity.this
							.getResources().getString(R.string.removechat)).append(" ").append(
							curContact.getFullName()).append("?").toString());
				} else {
					chatActionDialog.setTitle(new StringBuilder(ChatListActivity.this
							.getResources().getString(R.string.removechat)).append(" ").append(
							StringUtil.removeVN(chatInfo.getVName())).append("?").toString());
				}
				chatActionDialog.show();

				return true;
			}

		};

		getListView().setOnItemLongClickListener(longClickList);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Built with the tab context and the transparent theme, with only a cancel button.
		case ERROR_NOAPPROVECONTACT: {
			final VPHODialog errorDialog = new VPHODialog(
					ActiveFrame.getTabContext(), R.style.Theme_Transparent);
			dialog = errorDialog;
			errorDialog.setTitle(getResources().getString(R.string.sorry));
			errorDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					errorDialog.dismiss();
				}
			});
			errorDialog.setCancelable(true);
			errorDialog.setDescription(getResources().getString(R.string.notauthorized));

		}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Replaces mChatList with the manager's current list and installs a fresh OrderAdapter over
	 * it. It returns the entry count, for example 0 when there are no chats, and doUpdateRecords
	 * uses that count to decide whether to notify.
	 */
	public int fillChatData() {
		mChatList.clear();
		mChatList = VPHOChatManager.getInstance().getChatList();

		OrderAdapter chatOrderAdapter = new OrderAdapter(this, R.layout.chatactiv, mChatList);

		setListAdapter(chatOrderAdapter);

		return mChatList.size();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the first down press of back is held back. Repeated presses and the key release still
	 * reach super.dispatchKeyEvent.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// swallow the first press of the back key
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * The cast relies on fillChatData having just installed an OrderAdapter as the list adapter.
	 */
	public synchronized void doUpdateRecords() {
		int count = fillChatData();

		if (count > 0) {
			OrderAdapter chatOrderAdapter = (OrderAdapter) getListAdapter();
			chatOrderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * May be called from any thread because the reload is posted to the UI thread. When the window
	 * has focus, a second posted task waits 500 ms on that thread and then clears the chat
	 * notification.
	 */
	public void updateRecords() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				doUpdateRecords();
			}
		});
		if(hasWindowFocus()){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try{
					Thread.sleep(500);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				VPHOChatManager.getInstance().clearChatNotification(ActiveFrame.getTabContext());}
			});
		}
	}

	/**
	 * Opens the chat at this index of mChatList, passing its name under EXTRA_VNAME. Unlike
	 * AddNewChatActivity, it does not restore the default list first.
	 */
	private void doOpen(int position) {
		ChatListEntry chatEntry = mChatList.get(position);
		Intent intent = new Intent(getParent(), ChattingActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_VNAME", chatEntry.getVName());
		intent.putExtras(bundle);
		ChatPack.changeActivity(ChatPack.Actions.SHOW_CHATTING_ACTIVITY, intent);
	}

	/**
	 * Scans mChatList for entries whose name matches mDeletedActivityInfo and deletes that chat
	 * from the database. Only when the database reports success is the row removed and the loop
	 * stopped. If the database delete fails, the scan continues and any later entry with the same
	 * name is tried. On success, the chat badge is refreshed and the list is reloaded from the
	 * manager.
	 */
	private void doDelete() {
		if (mDeletedActivityInfo != null) {
			boolean delete = false;

			int lengthAdapters = mChatList.size();
			for (int i = 0; i < lengthAdapters; i++) {
				ChatListEntry tempActivityInfo = mChatList.get(i);
				if (tempActivityInfo.getVName().equals(mDeletedActivityInfo.getVName())) {
					if (VPHOChatManager.getInstance().deleteChatFromDB(
							mDeletedActivityInfo.getVName())) {
						delete = true;
						mChatList.remove(i);
					}
				}
				if (delete) {
					break;
				}
			}

			if (delete) {
				mDeletedActivityInfo = null;
				ActiveFrame.getMe().doUpdateChatBadge();
				fillChatData();
			}
		}
	}

	/**
	 * Draws each ChatListEntry of the vector it was built with, which is the same Vector object
	 * that mChatList held at that time. Rows are inflated from BaseChatViewHolder's layout, not
	 * from the resource id passed to the constructor.
	 */
	class OrderAdapter extends ArrayAdapter<ChatListEntry> {
		private Context context = null;
		private Vector<ChatListEntry> activityInfoList;

		public OrderAdapter(Context context, int textViewResourceId, Vector<ChatListEntry> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.activityInfoList = items;
		}

		public LayoutInflater getInflater() {
			return context == null ? null : (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public OrderAdapter(Context context, Vector<ChatListEntry> items) {
			this(context, BaseChatViewHolder.getResourceId(), items);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A recycled view already carries its ChatViewHolder in its tag, so only new views are
			// inflated and given a holder.
			if (view == null) {
				view = getInflater().inflate(BaseChatViewHolder.getResourceId(), null);
				ChatViewHolder holder = new ChatViewHolder(view);
				view.setTag(holder);
			}
			ChatViewHolder holder = (ChatViewHolder) view.getTag();

			ChatListEntry selectedActivityInfo = activityInfoList.get(position);

			if ((selectedActivityInfo != null) && (holder != null)) {
				Contact curContact = VPHOContactManager.getInstance().getContactByVName(
						selectedActivityInfo.getVName());
				// Uses the contact's full name and latest picture when the contact is known. For
				// unknown names, it falls back to removeVN of the chat name and the photo stored
				// on the entry.
				if (curContact != null) {
					holder.setUserName(curContact.getFullName());
					holder.setPhoto(curContact.getLastPictureBitmap());
				} else {
					holder.setUserName(StringUtil.removeVN(selectedActivityInfo.getVName()));
					holder.setPhoto(selectedActivityInfo.getmUserPhoto());
				}
				holder.setMessage(selectedActivityInfo.getmUserMessage());
				holder.setNumber(selectedActivityInfo.getmMessageNumber());
				// The time is formatted relative to the current moment.
				holder.setTime(StringUtil.getLocaleTimeOrDate(ChatListActivity.this, new Date(
						selectedActivityInfo.getDateLong()), new Date()));
			}

			return view;
		}
	}
}
