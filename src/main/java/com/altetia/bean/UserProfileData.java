/*
 * Groups profile fields, strings plus raw photo bytes, all public and null until assigned.
 */
package com.altetia.bean;

/**
 * User Profile Data
 *
 */
public class UserProfileData {
	public String state = null;
	public String birthday = null;
	public String gender = null;
	public String language = null;
	public byte[] photo = null;
	public String pictureTime = null;
}
