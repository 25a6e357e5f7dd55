/*
 * Extends a contact with a list of phone numbers and a separate phone-contact id, and can be built
 * by copying the fields of an existing Contact through the inherited getters and setters.
 */
package com.altetia.bean;

import java.util.ArrayList;

/**
 * Class PhoneContact extends Contact, includes all the data as a contact and has a list of phone numbers
 *
 */
public class PhoneContact extends Contact {
	protected ArrayList<String> phoneNumbers;
	protected int phoneContactId;

	/**
	 * Assigns each listed Contact value through the inherited setters; phoneNumbers stays null and
	 * phoneContactId stays 0 until set, and a null contact throws NullPointerException at the
	 * first getter call.
	 */
	public PhoneContact(Contact contact) {
		this.setBirthday(contact.getBirthday());
		this.setCity(contact.getCity());
		this.setCountry(contact.getCountry());
		this.setFirstName(contact.getFirstName());
		this.setLastName(contact.getLastName());
		this.setVname(contact.getVname());
		this.setVnumber(contact.getVnumber());
		this.setFlags(contact.getFlags());
		this.setLastPicture(contact.getLastPicture());
		this.setId(contact.getId());
	}

	public PhoneContact() {
		super();
	}

	/**
	 * Returns the stored list reference itself, which may be null, so a caller that changes it
	 * changes this contact too.
	 */
	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public int getPhoneContactId() {
		return phoneContactId;
	}

	public void setPhoneContactId(int phoneContactId) {
		this.phoneContactId = phoneContactId;
	}
	
	
}
