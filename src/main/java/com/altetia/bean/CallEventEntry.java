package com.altetia.bean;

import android.graphics.Bitmap;

/**
 * Class CallEventEntry, one line of the call history: a row (or a group of rows) of the calls
 * table
 *
 */
public class CallEventEntry {
	private long id = 0;
	private String vName = null;
	private String label = null;
	private int eventType = 0;
	private String date = null;
	private int status = 0;

	/**
	 * eventType: 0 incoming, 1 incoming failed, 2 outgoing, 3 outgoing failed, 4 missed. label is
	 * the text shown as the row name (a name, or the duration on the details screen). status is
	 * the raw calls.status. The photo is not kept: every caller passes null.
	 */
	public CallEventEntry(long id, String vName, String label, int eventType, Bitmap photo, String date, int status) {
		this.id = id;
		this.vName = vName;
		this.label = label;
		this.eventType = eventType;
		this.date = date;
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public String getVName() {
		return vName;
	}

	public String getLabel() {
		return label;
	}

	public int getEventType() {
		return eventType;
	}

	public String getDate() {
		return date;
	}

	public int getStatus() {
		return status;
	}
}
