/*
 * Groups the strings for a user's login or registration details. Each is a public field that stays
 * null until assigned, and no value is checked here.
 */
package com.altetia.bean;

/**
 * User Login Data
 *
 */
public class UserLoginData {
	public String registrationCode = null;
	public String vNumber = null;
	public String firstName = null;
	public String lastName = null;
	public String userName = null;
	public String password = null;
	public String email = null;
	public String phone = null;
	public String officePhone = null;
	public String mobilePhone = null;
	public String country = null;
	public String facebookId = null;
}
