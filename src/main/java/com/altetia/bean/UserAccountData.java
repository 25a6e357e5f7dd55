/*
 * Carries account settings, credit and a status; status stays -1 until it is set.
 */
package com.altetia.bean;

public class UserAccountData {
	public String settings = null;
	public String credit = null;
	public int status = -1;
}
