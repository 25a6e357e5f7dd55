package com.altetia.bean;

/**
 * 
 * class ChatListEntry one conversation of the chat list
 */
public class ChatListEntry {
	private String vName = null;
	private String mUserMessage = null;
	private int mMessageNumber = 0;
	private byte[] mUserPhoto = null;
	private long dateLong = 0;

	/**
	 * unreadCount is the number of unseen messages; photo may be null.
	 */
	public ChatListEntry(String vName, String message, int unreadCount, byte[] photo, long dateLong) {
		this.vName = vName;
		this.mUserMessage = message;
		this.mMessageNumber = unreadCount;
		this.mUserPhoto = photo;
		this.dateLong = dateLong;
	}

	public String getVName() {
		return vName;
	}

	public byte[] getmUserPhoto() {
		return mUserPhoto;
	}

	public String getmUserMessage() {
		return mUserMessage;
	}

	public int getmMessageNumber() {
		return mMessageNumber;
	}

	public long getDateLong() {
		return dateLong;
	}
}
