package com.altetia.bean;

import com.altetia.util.StringUtil;

/**
 * Class CallParticipant extends Contact, one party of the current call: the contact data plus
 * its native call handle, its start time and the status text shown for it
 *
 */
public class CallParticipant extends Contact {
	protected int call = 0;
	/**
	 * Negative until the call is started; then the start in ms.
	 */
	protected long callStart = -1;
	protected String statusCall = "";

	/**
	 * Copies the fields the call screens show from contact.
	 */
	public CallParticipant(Contact contact) {
		this.setVname(contact.getVname());
		this.setVnumber(contact.getVnumber());
		this.setFirstName(contact.getFirstName());
		this.setLastName(contact.getLastName());
		this.setGender(contact.getGender());
		this.setLastPicture(contact.getLastPicture());
	}

	public int getCall() {
		return call;
	}

	public void setCall(int call) {
		this.call = call;
	}

	/**
	 * 0 starts the call now; a positive value keeps an earlier start (ms).
	 */
	public void setCallStart(long callStart) {
		if (callStart == 0) {
			this.callStart = System.currentTimeMillis();
		} else {
			this.callStart = callStart;
		}
	}

	public long getCallStart() {
		return callStart;
	}

	/**
	 * Once the call is started the status becomes the elapsed time, e.g. "01:05". Before that the
	 * status text set last stays.
	 */
	public void updateCallTime() {
		if (callStart >= 0) {
			statusCall = StringUtil.getElapsedTimeHoursMinutesSecondsString(System.currentTimeMillis() - callStart);
		}
	}

	public String getStatusCall() {
		return statusCall;
	}

	public void setStatusCall(String statusCall) {
		this.statusCall = statusCall;
	}

	/**
	 * The same status, for the participant's row of the conference list.
	 */
	public String getStatusCallText() {
		return statusCall;
	}
}
