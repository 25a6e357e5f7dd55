/*
 * Holds one country row for the search screen, made of a prefix, a display name, a code and a
 * phone code, which are read only through getters. The array constructor takes the four values by
 * position and leaves every field null when it is given fewer than four.
 */
package com.altetia.ui.contact;

/**
 * This class stores the country info used for searching
 *
 */
public class SearchCountry {
	private String mCountry = null;
	private String mPrefix = null;
	private String mCode = null;
	private String mPhoneCode = null;
	
	public SearchCountry(String prefix, String country, String cd, String phoneCode){
		this.mPrefix = prefix;
		this.mCountry = country;
		this.mCode = cd;
		this.mPhoneCode = phoneCode;
	}
	
	public SearchCountry(String[] inputArr){
		if (inputArr.length > 3) {
			this.mPrefix = inputArr[0];
			this.mCountry = inputArr[1];
			this.mCode = inputArr[2];
			this.mPhoneCode = inputArr[3];
		}
	}
	
	public String getCountry(){
		return mCountry;
	}
	
	public String getPrefix(){
		return mPrefix;
	}
	
	public String getCode(){
		return mCode;
	}
	
	public String getPhoneCd(){
		return mPhoneCode;
	}
}
