/*
 * Binds chat entries to chatline rows through a ChatMessageViewHolder, picking layout, file
 * controls and resend visibility from each entry's type, status and file name. Each freshly
 * inflated row gets the padding sizes and two click listeners built here. A row click comes back
 * with its position, is looked up in mChatMessInfoList and is passed to a listener set from
 * outside. Both outside listeners are called without null checks, so setOnActionClickListener and
 * setOnButtonResendClickLIstener must be called before rows can be clicked.
 */
package com.altetia.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.altetia.ActiveFrame;
import com.altetia.NativeLib;
import com.altetia.R;
import com.altetia.bean.ChatEntry;
import com.altetia.bean.Contact;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.ui.dialog.VPHODialog;
import com.altetia.ui.viewholder.ChatMessageViewHolder;
import com.altetia.util.Log;

import java.util.ArrayList;

public class ChatMessAdapter extends ArrayAdapter<ChatEntry> {
	/**
	 * Pixel paddings read once from dimension resources in the constructor and given to every new
	 * holder.
	 */
	private int padOwner = 0;
	private int padOther = 0;

	private Context mContext = null;
	/**
	 * The other party in the chat. An entry whose user name equals this contact's vname is drawn
	 * as not the user's own.
	 */
	private Contact mCurrentContact = null;

	public interface OnActionClickListener {
		public void onAction(ChatEntry cmi, int position, int actionID);
	}

	private OnActionClickListener onActionClickListener = null;

	public ChatMessAdapter(Context context, Contact contact,
			final ArrayList<ChatEntry> items) {
		super(context, R.layout.chatline, items);
		mContext = context;
		mCurrentContact = contact;

		// Assigned before getResources so the list is in place once construction finishes.
		// getResources needs mContext, which is set just above.
		mChatMessInfoList = items;

		Resources rc = getResources();
		padOwner = rc.getDimensionPixelSize(R.dimen.msg_pad_owner);
		padOther = rc.getDimensionPixelSize(R.dimen.msg_pad_other);

	}

	public OnActionClickListener getOnActionClickListener() {
		return onActionClickListener;
	}

	public void setOnActionClickListener(
			OnActionClickListener onActionClickListener) {
		this.onActionClickListener = onActionClickListener;
	}

	public LayoutInflater getInflater() {
		return mContext == null ? null
				: (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private Resources getResources() {
		return mContext == null ? null : mContext.getResources();
	}

	public interface OnResendClickListener {
		public void onClick(ChatEntry cmi, int position, int actionID);
	};

	public Contact getCurrentContact() {
		return this.mCurrentContact;
	}

	private ArrayList<ChatEntry> mChatMessInfoList;

	@Override
	public View getView(final int position, View row, ViewGroup convertView) {
		View view = row;
		// Listeners and padding are set only when a row is first inflated, and recycled rows keep
		// the holder stored in their tag.
		if (view == null) {
			LayoutInflater vi = getInflater();
			view = vi.inflate(R.layout.chatline, null);
			ChatMessageViewHolder holder = new ChatMessageViewHolder(view);
			holder.setPadOwner(padOwner);
			holder.setPadOther(padOther);

			holder.setOnButtonClickListener(onButtonClickListener);
			holder.setOnButtonResendClickListener(onResendButtonClickListener);

			view.setTag(holder);
		}

		ChatMessageViewHolder holder = (ChatMessageViewHolder) view.getTag();
		final ChatEntry chatMessageInfo = mChatMessInfoList.get(position);
		boolean isOwnMessage = true;
		if (chatMessageInfo != null && holder != null) {
			// Entries from the current contact are incoming. Every other user name, including the
			// local user's, counts as an own message.
			if (chatMessageInfo.getUserName().equals(
					mCurrentContact.getVname())) {
				isOwnMessage = false;
			}
			holder.setStatus(chatMessageInfo.getStatus());
			holder.setTitle(chatMessageInfo.getUserName(),
					chatMessageInfo.getTimeStamp());
			
			// resend is offered only for status 7 or 8, never for type 101
			if (chatMessageInfo.getType() == 101) {
				holder.showResendOption(false);
			} else if (chatMessageInfo.getStatus() == 7
					|| chatMessageInfo.getStatus() == 8) {
				holder.showResendOption(true);
			} else {
				holder.showResendOption(false);
			}

			// The stored preference index maps to a text size. For example, 0 gives 13, 1 gives 16
			// and 2 gives 18, and any other value keeps the default of 16.
			int iTextSize = VPHOConfigManager.getConfigInteger(view.getContext(),
					"PREF_TEXT_SIZE", 
					1);

			// Text Size
			int textSize = 16;
			switch (iTextSize) {
			case 0:
				textSize = 13;
				break;
			case 1:
				textSize = 16;
				break;
			case 2:
				textSize = 18;
				break;
			default:
				break;
			}

			// Entries with a file name get file controls. Here the isEmpty argument passed below
			// is always false, and in the text branch it is always true.
			if (TextUtils.isEmpty(chatMessageInfo.getFileName()) == false) {
				holder.setOwnMessage(isOwnMessage, chatMessageInfo.getType(),
						chatMessageInfo.getCallType(),
						TextUtils.isEmpty(chatMessageInfo.getFileName()),
						textSize, false);
				holder.setPosition(position);
				holder.setFile(chatMessageInfo.getAliase(),
						chatMessageInfo.getLocalFileName(), isOwnMessage);

				// Status 0 offers a download, 1 and 4 show progress from the entry's current and
				// total counts, and 2, 5, 6 and 7 offer open or forward. Other statuses leave the
				// holder's file controls as they were.
				switch (chatMessageInfo.getStatus()) {
				case 0:
					holder.setFileDownload(isOwnMessage);
					break;
				case 1:
					holder.setFileProgress(isOwnMessage);
					holder.setProgress(
							chatMessageInfo.getProgressCurrent(),
							chatMessageInfo.getProgressTotal());
					break;
				case 2:
					holder.setFileOpenForward(isOwnMessage);
					break;
				case 4:
					holder.setFileProgress(isOwnMessage);
					holder.setProgress(
							chatMessageInfo.getProgressCurrent(),
							chatMessageInfo.getProgressTotal());
					break;
				case 5:
				case 6:
				case 7:
					holder.setFileOpenForward(isOwnMessage);
					break;
				default:
					break;
				}
			} else {

				// The last argument is true for a non-null message shorter than three characters.
				// For example, "ok" gives true and "yes" gives false.
				holder.setOwnMessage(isOwnMessage, chatMessageInfo.getType(),
						chatMessageInfo.getCallType(),
						TextUtils.isEmpty(chatMessageInfo.getFileName()),
						textSize,
						chatMessageInfo.getMessage() != null && chatMessageInfo.getMessage()
								.length() < 3);
				holder.setPosition(position);
				holder.setMessage(chatMessageInfo.getMessage(),
						chatMessageInfo.getType(), chatMessageInfo.getCallType());
			}
			holder.getViewMainLayout().setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Handles action buttons on rows. The ChatEntry's call-once flag makes each entry's action
	 * fire at most once.
	 */
	protected ChatMessageViewHolder.OnButtonClickListener onButtonClickListener = new ChatMessageViewHolder.OnButtonClickListener() {
		@Override
		public void onClick(ChatMessageViewHolder sender, int position,
				int status) {
			ChatEntry mess = mChatMessInfoList.get(position);

			// The flag is set before the listener is called, so a repeat tap on the same entry is
			// ignored even if the action is still in progress.
			if (mess.isCallOnce() == false) {
				mess.setCallOnce(true);
				Log.d("VPHO:ChatMessAdapter",
						"ChatMessAdapter -- Position: " + position
								+ ", isCallOnce:" + mess.isCallOnce());
				onActionClickListener.onAction(mess, position, status);
			}
		}

		@Override
		public boolean BeforeOnClick(ChatMessageViewHolder selder, int position,
				int status) {
			// Blocks the click if the entry already fired its action, or if external storage is
			// missing, in which case an OK-only dialog explains why. An empty list, or any other
			// case, allows the click.
			if (mChatMessInfoList.isEmpty() == false) {
				ChatEntry mess = mChatMessInfoList.get(position);
				if (mess.isCallOnce() == true) {
					return false;
				} else if (NativeLib.isExternalStorageAvailable() == false) {
					// The dialog is built on ActiveFrame's tab context, not the adapter's context,
					// and cannot be dismissed except with its button.
					final VPHODialog builder = new VPHODialog(
							ActiveFrame.getTabContext(),
							R.style.Theme_Transparent);
					builder.setTitle(ActiveFrame.getTabContext().getResources()
							.getString(R.string.problemhappen));
					builder.setDescription(ActiveFrame.getTabContext()
							.getResources()
							.getString(R.string.noexternalstorage));
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok,
							new View.OnClickListener() {
								public void onClick(View v) {
									builder.dismiss();
								}
							});
					builder.show();
					return false;
				}
			}

			return true;
		}

	};

	/**
	 * Handles resend buttons by looking up the entry at the clicked position and passing it, with
	 * the status, to the resend listener.
	 */
	protected ChatMessageViewHolder.OnButtonClickListener onResendButtonClickListener = new ChatMessageViewHolder.OnButtonClickListener() {
		public void onClick(ChatMessageViewHolder sender, int position,
				int status) {

			ChatEntry mess = mChatMessInfoList.get(position);

			onButtonResendClickLIstener.onClick(mess, position, status);
		}

		@Override
		public boolean BeforeOnClick(ChatMessageViewHolder selder, int position,
				int status) {
			// Returns false for every call. What the holder does with that answer is decided in
			// ChatMessageViewHolder.
			return false;
		}
	};

	private OnResendClickListener onButtonResendClickLIstener = null;

	public OnResendClickListener getOnButtonResendClickLIstener() {
		return onButtonResendClickLIstener;
	}

	public void setOnButtonResendClickLIstener(
			OnResendClickListener onButtonResendClickLIstener) {
		this.onButtonResendClickLIstener = onButtonResendClickLIstener;
	}
}
