/*
 * Lists chat conversations from VPHOChatManager. A tap writes that conversation's messages to a
 * text file in the VPHO home directory through ChatBackupUtil, and after a successful write passes
 * the file path to EMailUtil.sendEmail. The screen then returns to the preferences screen whatever
 * happened. OrderAdapter draws each row with a ChatViewHolder and prefers the contact's name and
 * photo over the data stored in the entry.
 */
package com.altetia.ui.profile;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.altetia.ActiveFrame;
import com.altetia.R;
import com.altetia.bean.ChatListEntry;
import com.altetia.bean.ChatMessage;
import com.altetia.bean.Contact;
import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOChatManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.ui.viewholder.BaseChatViewHolder;
import com.altetia.ui.viewholder.ChatViewHolder;
import com.altetia.util.ChatBackupUtil;
import com.altetia.util.EMailUtil;
import com.altetia.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ChatBackUpListActivity extends ListActivity {

	private static final String LOG_TAG = "VPHO:ChatBackUpListActivity";
	/**
	 * onListItemClick resolves the tapped position through this adapter.
	 */
	private OrderAdapter mContactAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ListActivity needs this layout to contain a ListView with the id android:id/list.
		setContentView(R.layout.forward_to_vpho);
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

	private void setupWidgets() {
		mContactAdapter = new OrderAdapter(this, VPHOChatManager.getInstance().getChatList());
		setListAdapter(mContactAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ChatListEntry entry = mContactAdapter.getItem(position);
		doChatBackUp(entry.getVName());
	}

	/**
	 * The file is named after the contact's first and last names, or after the VName with removeVN
	 * applied when no contact matches. Example: a contact Ann Lee gives VPHOHomeDir +
	 * "/Chat_backup_Ann_Lee.txt". The same userName is used inside the file and in the email
	 * subject and body.
	 */
	private void doChatBackUp(String vName) {
		ArrayList<ChatMessage> allSms = VPHOChatManager.getInstance().getChatMessage(vName);
		Contact contact = VPHOContactManager.getInstance().getContactByVName(vName);
		String userName = StringUtil.removeVN((contact != null) ? contact.getFullName() : vName);
		final String strFilePath;
		if (contact != null) {
			strFilePath = VPHOConstant.VPHOHomeDir + "/Chat_backup_" + contact.getFirstName() + "_"
					+ contact.getLastName() + ".txt";
		} else {
			strFilePath = VPHOConstant.VPHOHomeDir + "/Chat_backup_" + StringUtil.removeVN(vName) + ".txt";
		}
		// With no messages there is no file, toast or email; the screen only navigates back.
		if (allSms != null) {
			// The flag is set only after writeSmsToFile returns, so any of the three caught
			// exceptions leads to the failure toast and no email.
			boolean written = false;
			try {
				ChatBackupUtil.writeSmsToFile(allSms, strFilePath, userName);
				written = true;
				Toast.makeText(ActiveFrame.getTabContext(), "Chat has been backuped to:" + strFilePath,
						Toast.LENGTH_LONG).show();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (written) {
				EMailUtil.sendEmail(this, null, "VPHO SMS Backup", "VPHO Chat with " + userName, "Your VPHO chat with "
						+ userName, strFilePath);
			} else {
				Toast.makeText(ActiveFrame.getTabContext(), "Chat backup failed:" + strFilePath,
						Toast.LENGTH_LONG).show();
			}
		}
		// Runs on every path, including no messages and a failed write.
		ProfilePack.backToPreviousActivity("SHOW_PREFERENCES");

	}

	class OrderAdapter extends ArrayAdapter<ChatListEntry> {

		/**
		 * The same Vector is handed to the superclass; getView reads rows from it by position.
		 */
		private Vector<ChatListEntry> activityInfoList;
		private Context context = null;

		/**
		 * Returns null when no context was given.
		 */
		public LayoutInflater getInflater() {
			return context == null ? null : (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public OrderAdapter(Context context, int textViewResourceId, Vector<ChatListEntry> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.activityInfoList = items;
		}

		/**
		 * The row layout comes from BaseChatViewHolder, the same layout getView inflates.
		 */
		public OrderAdapter(Context context, Vector<ChatListEntry> items) {
			this(context, BaseChatViewHolder.getResourceId(), items);
		}

		@Override

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// New rows are inflated and tagged with a holder; recycled rows reuse the holder
			// already in their tag.
			if (view == null) {
				view = getInflater().inflate(BaseChatViewHolder.getResourceId(), null);

				ChatViewHolder chatHolder = new ChatViewHolder(view);
				view.setTag(chatHolder);
			}

			ChatViewHolder holder = (ChatViewHolder) view.getTag();

			ChatListEntry selectedActivityInfo = activityInfoList.get(position);
			// A null entry leaves a recycled row showing its previous content.
			if (selectedActivityInfo != null && holder != null) {

				Contact curContact = VPHOContactManager.getInstance().getContactByVName(selectedActivityInfo.getVName());
				// A known contact supplies the full name and the latest picture. Otherwise the
				// VName with removeVN applied and the entry's own photo are shown.
				if (curContact != null) {
					holder.setUserName(curContact.getFullName());
					holder.setPhoto(curContact.getLastPictureBitmap());
				} else {
					holder.setUserName(StringUtil.removeVN(selectedActivityInfo.getVName()));
					holder.setPhoto(selectedActivityInfo.getmUserPhoto());

				}
				holder.setMessage(selectedActivityInfo.getmUserMessage());
				holder.setNumber(0);
				// getDateLong is read as milliseconds since the epoch by the Date constructor and
				// then formatted for the current locale.
				holder.setTime(StringUtil.getLocaleTimeAndDate(ChatBackUpListActivity.this,
						new Date(selectedActivityInfo.getDateLong())));
			}
			return view;
		}

	}
}
