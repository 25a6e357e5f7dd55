package com.altetia.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altetia.NativeLib;

/**
 * Class PhoneBookContact, one phone number of a device phone-book entry (a row of the
 * phonebookcontact table), with the VPHO identity merged onto it when the number is a contact's
 * mobile phone.
 */
public class PhoneBookContact {
	private String phoneBookId = null;
	private String number = null;
	private String numberType = null;
	private boolean vpho = false;
	private boolean main = false;
	private String firstName = "";
	private String lastName = "";
	private String vName = null;
	private boolean active = false;
	private String lastPicture = null;

	/**
	 * Built from a stored row, with the names already split.
	 */
	public PhoneBookContact(String phoneBookId, String number, String numberType, boolean vpho,
			boolean main, String firstName, String lastName, String vName, boolean active,
			String lastPicture) {
		this.phoneBookId = phoneBookId;
		this.number = number;
		this.numberType = numberType;
		this.vpho = vpho;
		this.main = main;
		this.firstName = firstName;
		this.lastName = lastName;
		this.vName = vName;
		this.active = active;
		this.lastPicture = lastPicture;
	}

	/**
	 * Built from a full name: the first word becomes the first name and the rest the last name,
	 * e.g. "John Paul Smith" gives "John" and "Paul Smith". A null name gives two empty names.
	 */
	public PhoneBookContact(String phoneBookId, String number, String numberType, boolean vpho,
			boolean main, String fullName, String vName, boolean active, String lastPicture) {
		this(phoneBookId, number, numberType, vpho, main, "", "", vName, active, lastPicture);
		if (fullName != null) {
			fullName = fullName.trim();
			int space = fullName.indexOf(' ');
			if (space < 0) {
				this.firstName = fullName;
			} else {
				this.firstName = fullName.substring(0, space);
				this.lastName = fullName.substring(space + 1).trim();
			}
		}
	}

	public String getPhoneBookId() {
		return phoneBookId;
	}

	public String getNumber() {
		return number;
	}

	public String getNumberType() {
		return numberType;
	}

	public boolean isVphoContact() {
		return vpho;
	}

	public String getvName() {
		return vName;
	}

	public boolean isMain() {
		return main;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public boolean isActive() {
		return active;
	}

	public String getLastPicture() {
		return lastPicture;
	}

	public String getFullName() {
		if (lastName == null || lastName.length() == 0) {
			return firstName;
		}
		return firstName + " " + lastName;
	}

	/**
	 * Same file as Contact.getLastPictureBitmap. Rows with no VPHO identity or no picture time
	 * have no picture and give null.
	 */
	public Bitmap getLastPictureBitmap() {
		if (vName == null || lastPicture == null || lastPicture.length() == 0) {
			return null;
		}
		byte[] imagedata = NativeLib.svpGetPhoto(vName, lastPicture);
		if (imagedata == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
	}

	/**
	 * Compares only what the device phone book gives: id, number, number type and, for a row
	 * that carries no VPHO identity, the names. A row merged with a VPHO contact holds that
	 * contact's names, so its names are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PhoneBookContact)) {
			return false;
		}
		PhoneBookContact other = (PhoneBookContact) o;
		if (!same(phoneBookId, other.phoneBookId) || !same(number, other.number)
				|| !same(numberType, other.numberType)) {
			return false;
		}
		if (vpho || other.vpho) {
			return true;
		}
		return same(firstName, other.firstName) && same(lastName, other.lastName);
	}

	@Override
	public int hashCode() {
		int result = phoneBookId == null ? 0 : phoneBookId.hashCode();
		result = 31 * result + (number == null ? 0 : number.hashCode());
		result = 31 * result + (numberType == null ? 0 : numberType.hashCode());
		return result;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
