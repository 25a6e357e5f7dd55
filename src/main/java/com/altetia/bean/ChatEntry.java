package com.altetia.bean;

import com.altetia.constant.VPHOConstant;

/**
 * 
 * class ChatEntry one row of a chat: a text message, a file or a day separator (type 101)
 */
public class ChatEntry {
	private long id = 0;
	private String userName = null;
	private String message = null;
	private String timeStamp = null;
	/**
	 * Empty for text rows and separators, so only file rows have a file name.
	 */
	private String fileName = "";
	private String localFileName = "";
	private int type = 0;
	private int callType = VPHOConstant.EMPTY_CALL_TYPE;
	private int status = 0;
	private int progressCurrent = 0;
	private int progressTotal = 0;
	private boolean callOnce = false;

	public ChatEntry(long id, String userName, String message, String timeStamp, int type, int status) {
		this.id = id;
		this.userName = userName;
		this.message = message;
		this.timeStamp = timeStamp;
		this.type = type;
		this.status = status;
	}

	/**
	 * A file of one's own (status 4 to 7) is stored with its full path; a received file is stored
	 * by its name and is kept in the VPHOFiles folder under the home directory.
	 */
	public ChatEntry(long id, String userName, String message, String timeStamp, String fileName, int type, int status) {
		this(id, userName, message, timeStamp, type, status);
		this.fileName = fileName;
		switch (status) {
		case VPHOConstant.HISTORY_EVENT_STATUS_SENDING:
		case VPHOConstant.HISTORY_EVENT_STATUS_SENT:
		case VPHOConstant.HISTORY_EVENT_STATUS_REMOTERECEIVED:
		case VPHOConstant.HISTORY_EVENT_STATUS_OUTCALLFAILED:
			this.localFileName = fileName;
			break;
		default:
			this.localFileName = VPHOConstant.VPHOHomeDir + "/" + VPHOConstant.PATH_MEDIA + "/" + fileName;
			break;
		}
	}

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getMessage() {
		return message;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	/**
	 * The file's name without its folder.
	 */
	public String getAliase() {
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	public int getType() {
		return type;
	}

	public int getCallType() {
		return callType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProgressCurrent() {
		return progressCurrent;
	}

	public int getProgressTotal() {
		return progressTotal;
	}

	public void setProgress(int current, int total) {
		this.progressCurrent = current;
		this.progressTotal = total;
	}

	public boolean isCallOnce() {
		return callOnce;
	}

	public void setCallOnce(boolean callOnce) {
		this.callOnce = callOnce;
	}
}
