package com.altetia.bean;

/**
 * 
 * class MediaFileEntry one file of a chat shown in the media gallery
 */
public class MediaFileEntry {
	private int imageId = 0;
	private String vName = null;
	private short type = 0;
	private String fileName = null;
	private String date = null;
	private long chatId = 0;

	/**
	 * imageId is the entry's index in the gallery list, chatId the id of its chat row.
	 */
	public MediaFileEntry(int imageId, String vName, short type, String fileName, String date, long chatId) {
		this.imageId = imageId;
		this.vName = vName;
		this.type = type;
		this.fileName = fileName;
		this.date = date;
		this.chatId = chatId;
	}

	public String getvName() {
		return vName;
	}

	public String getFileName() {
		return fileName;
	}

	public long getChatId() {
		return chatId;
	}

	public int getImageId() {
		return imageId;
	}

	public short getType() {
		return type;
	}
}
