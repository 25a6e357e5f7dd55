package com.altetia.bean;

/**
 * Class CallParticipantInfo, a party of a voice conference as its list rows show it: name, state
 * text ("Connected", "Calling..." or other) and photo bytes (null = default picture)
 *
 */
public class CallParticipantInfo {
	private String userName = "";
	private String userLocation = "";
	private byte[] userPhoto = null;

	public String getUserName() {
		return userName;
	}

	public String getUserLocation() {
		return userLocation;
	}

	public byte[] getUserPhoto() {
		return userPhoto;
	}
}
