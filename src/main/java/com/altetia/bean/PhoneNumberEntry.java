package com.altetia.bean;

/**
 * Class PhoneNumberEntry, one number shown in a profile: its type label, the number and its
 * call-out price.
 */
public class PhoneNumberEntry {
	private String type = null;
	private String phoneNumber = null;
	private String price = null;

	public PhoneNumberEntry(String type, String phoneNumber, String price) {
		this.type = type;
		this.phoneNumber = phoneNumber;
		this.price = price;
	}

	public String getType() {
		return type;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
