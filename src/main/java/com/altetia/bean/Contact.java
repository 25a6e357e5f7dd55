package com.altetia.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altetia.NativeLib;
import com.altetia.util.StringUtil;

/**
 * Class Contact, one row of the vphocontact table (or one line of contacts.txt / a search reply)
 *
 */
public class Contact implements Comparable<Contact> {
	/**
	 * Strings start empty, not null, so a Contact built with no arguments (separator rows, an
	 * owner with no file) can be read before any setter runs.
	 */
	protected int id = 0;
	protected String vname = "";
	protected String vnumber = "";
	protected String firstName = "";
	protected String lastName = "";
	protected String eMail = "";
	protected String country = "";
	protected String state = "";
	protected String city = "";
	protected String birthday = "";
	protected String gender = "";
	protected String homePhone = "";
	protected String officePhone = "";
	protected String mobilePhone = "";
	protected String lastPicture = "";
	protected int flags = 0;
	protected String facebookId = "";
	protected String twitterId = "";
	protected String gmailId = "";
	protected String dateadded = "";
	protected boolean isNew = false;
	protected boolean separatorNeeded = false;
	protected String separatorText = "";

	public Contact() {
	}

	/**
	 * Arguments in the column order of the vphocontact table. The values are kept as given, so a
	 * null column stays null.
	 */
	public Contact(String vname, String vnumber, String firstName, String lastName, String eMail,
			String country, String state, String city, String birthday, String gender,
			String homePhone, String officePhone, String mobilePhone, String lastPicture, int flags,
			String facebookId, String twitterId, String gmailId, String dateadded) {
		this.vname = vname;
		this.vnumber = vnumber;
		this.firstName = firstName;
		this.lastName = lastName;
		this.eMail = eMail;
		this.country = country;
		this.state = state;
		this.city = city;
		this.birthday = birthday;
		this.gender = gender;
		this.homePhone = homePhone;
		this.officePhone = officePhone;
		this.mobilePhone = mobilePhone;
		this.lastPicture = lastPicture;
		this.flags = flags;
		this.facebookId = facebookId;
		this.twitterId = twitterId;
		this.gmailId = gmailId;
		this.dateadded = dateadded;
	}

	/**
	 * Fills the field of column index, in the column order of contacts.txt: 0 vname, 1 vnumber,
	 * 2 first name, 3 last name, 4 e-mail, 5 country, 6 state, 7 city, 8 birthday, 9 gender,
	 * 10 home phone, 11 office phone, 12 mobile phone, 13 picture time, 14 flags, 15 facebook id,
	 * 16 twitter id, 17 gmail id. Other indexes are ignored. Non-numeric flags become -1.
	 */
	public void setData(int index, String value) {
		switch (index) {
		case 0:
			this.vname = value;
			break;
		case 1:
			this.vnumber = value;
			break;
		case 2:
			this.firstName = value;
			break;
		case 3:
			this.lastName = value;
			break;
		case 4:
			this.eMail = value;
			break;
		case 5:
			this.country = value;
			break;
		case 6:
			this.state = value;
			break;
		case 7:
			this.city = value;
			break;
		case 8:
			this.birthday = value;
			break;
		case 9:
			this.gender = value;
			break;
		case 10:
			this.homePhone = value;
			break;
		case 11:
			this.officePhone = value;
			break;
		case 12:
			this.mobilePhone = value;
			break;
		case 13:
			this.lastPicture = value;
			break;
		case 14:
			this.flags = StringUtil.stringToInteger(value);
			break;
		case 15:
			this.facebookId = value;
			break;
		case 16:
			this.twitterId = value;
			break;
		case 17:
			this.gmailId = value;
			break;
		}
	}

	/**
	 * Placeholder for a vname that is not in the contact list: the vname stands in for the vnumber,
	 * and the vname without its "VN" prefix for the name.
	 */
	public void unknownContact(String vname) {
		this.vname = vname;
		this.vnumber = vname;
		this.firstName = StringUtil.removeVN(vname);
		this.lastName = "";
	}

	/**
	 * Sorted case-insensitively by first name, then by last name.
	 */
	public int compareTo(Contact another) {
		int result = this.firstName.compareToIgnoreCase(another.firstName);
		if (result == 0) {
			result = this.lastName.compareToIgnoreCase(another.lastName);
		}
		return result;
	}

	/**
	 * Flags 0 and 32 are the approved (regular symmetric) states.
	 */
	public boolean isRegularSymmetric() {
		return flags == 0 || flags == 32;
	}

	public String getFullName() {
		return firstName + " " + lastName;
	}

	/**
	 * Reads VPHOFiles/<vname>_<picture time>.jpeg; svpGetPhoto asks the server for it when it is
	 * missing. Returns null when there is no picture time or no file yet.
	 */
	public Bitmap getLastPictureBitmap() {
		if (lastPicture == null || lastPicture.length() == 0) {
			return null;
		}
		byte[] imagedata = NativeLib.svpGetPhoto(vname, lastPicture);
		if (imagedata == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVname() {
		return vname;
	}

	public void setVname(String vname) {
		this.vname = vname;
	}

	public String getVnumber() {
		return vnumber;
	}

	public void setVnumber(String vnumber) {
		this.vnumber = vnumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getLastPicture() {
		return lastPicture;
	}

	public void setLastPicture(String lastPicture) {
		this.lastPicture = lastPicture;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getTwitterId() {
		return twitterId;
	}

	public String getGmailId() {
		return gmailId;
	}

	public String getDateadded() {
		return dateadded;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isSeparatorNeeded() {
		return separatorNeeded;
	}

	public void setSeparatorNeeded(boolean separatorNeeded) {
		this.separatorNeeded = separatorNeeded;
	}

	public String getSeparatorText() {
		return separatorText;
	}

	public void setSeparatorText(String separatorText) {
		this.separatorText = separatorText;
	}
}
