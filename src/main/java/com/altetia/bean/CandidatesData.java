package com.altetia.bean;

/**
 * Class CandidatesData, the picture data of one user-search result: who the picture belongs to
 * and its picture time.
 */
public class CandidatesData {
	/**
	 * Picture time (column 13), "" until set. The header row carries "Picture time" here.
	 */
	public String pictureTime = "";
	/**
	 * userName holds the vname (column 0).
	 */
	public UserLoginData userLoginData = new UserLoginData();

	/**
	 * Same column order as Contact.setData; only the columns kept here are read, the others are
	 * ignored.
	 */
	public void setData(int index, String value) {
		switch (index) {
		case 0:
			userLoginData.userName = value;
			break;
		case 13:
			pictureTime = value;
			break;
		}
	}
}
