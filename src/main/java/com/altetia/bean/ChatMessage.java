package com.altetia.bean;

/**
 * 
 * class ChatMessage one chat message as written to a backup
 */
public class ChatMessage {
	private String id = null;
	/**
	 * The message's status; 0 is a received message.
	 */
	private int type = 0;
	private String vNameReceiver = null;
	private String message = null;
	private String timestamp = null;

	public ChatMessage(String id, int type, String vName, String message, String timestamp) {
		this.id = id;
		this.type = type;
		this.vNameReceiver = vName;
		this.message = message;
		this.timestamp = timestamp;
	}

	public ChatMessage(String id, String vName, String message) {
		this.id = id;
		this.vNameReceiver = vName;
		this.message = message;
	}

	public String getvNameReceiver() {
		return vNameReceiver;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
