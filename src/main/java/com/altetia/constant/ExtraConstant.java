/*
 * Defines the string keys for extras passed from one component to another. Each value is spelled
 * the same as its constant name, so every key is distinct, and a sender and a receiver match as
 * long as both use the constant rather than retyping the text.
 */
package com.altetia.constant;

/**
 * The class has only static constants, with no state or methods. Lookups match on the string
 * value, so changing a value on one side only means the other side's read finds nothing under the
 * new key.
 */
public class ExtraConstant {
	
	/**
	 * EXTRA_VNAME and EXTRA_VNUMBER are separate keys, so filling one does not fill the other, and
	 * a reader has to ask for the key the sender actually used.
	 */
	public final static String EXTRA_VNAME = "EXTRA_VNAME";
	public final static String EXTRA_VNUMBER = "EXTRA_VNUMBER";
	public final static String EXTRA_USERID = "EXTRA_USERID";
	public final static String EXTRA_CONTACT_PHONE_NAME = "EXTRA_CONTACT_PHONE_NAME";
	public final static String EXTRA_CONTACT_PHONE_NUMBER = "EXTRA_CONTACT_PHONE_NUMBER";
	public final static String EXTRA_CONTACT_PHONE_ID = "EXTRA_CONTACT_PHONE_ID";
	public final static String EXTRA_INCOMING_CALL_VNAME = "EXTRA_INCOMING_CALL_VNAME";
	public final static String EXTRA_INCOMING_CALL_ID = "EXTRA_INCOMING_CALL_ID";
	public final static String EXTRA_INCOMING_CALL_TYPE = "EXTRA_INCOMING_CALL_TYPE";
	public final static String EXTRA_VNAME_TO_CALL = "EXTRA_VNAME_TO_CALL";
	public final static String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
	public final static String EXTRA_CALL_IS_MUTED = "EXTRA_CALL_IS_MUTED";
	public final static String EXTRA_VNAME_TO_SMS = "EXTRA_VNAME_TO_SMS";
	public final static String EXTRA_VNAME_TO_FORWARD = "EXTRA_VNAME_TO_FORWARD";
	public final static String EXTRA_TEXT_MESSAGE = "EXTRA_TEXT_MESSAGE";
	public final static String EXTRA_SEARCH_ONLY_RESULT = "EXTRA_SEARCH_ONLY_RESULT";
	public final static String EXTRA_SEARCH_NAME = "EXTRA_SEARCH_NAME";
	public final static String EXTRA_SEARCH_COUNTRY = "EXTRA_SEARCH_COUNTRY";
	public final static String EXTRA_CROP_TYPE = "EXTRA_CROP_TYPE";
	public final static String EXTRA_NEED_TO_ACCEPT_CALL = "EXTRA_NEED_TO_ACCEPT_CALL";
	public final static String EXTRA_FIRST_TIME_LOGIN = "EXTRA_FIRST_TIME_LOGIN";
	public final static String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
	public final static String EXTRA_FROM_GALLERY = "EXTRA_FROM_GALLERY";
	public final static String EXTRA_VOICE_TO_VIDEO = "EXTRA_VOICE_TO_VIDEO";
	public final static String EXTRA_WEBVIEW_URL = "EXTRA_WEBVIEW_URL";
	public final static String EXTRA_BUFFER = "EXTRA_BUFFER";
	public final static String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";
	public final static String EXTRA_CALLID = "EXTRA_CALLID";
	public final static String EXTRA_FROM_CONTACT_LIST = "EXTRA_FROM_CONTACT_LIST";
	public final static String EXTRA_VNAME_FROM_PHONEBOOK = "EXTRA_VNAME_FROM_PHONEBOOK";
	public final static String EXTRA_VNAME_TO_BLOCK = "EXTRA_VNAME_TO_BLOCK";
	public final static String EXTRA_CALLING_OUT_SERVICE = "EXTRA_CALLING_OUT_SERVICE";
	public final static String EXTRA_CALL_TIME = "EXTRA_CALL_TIME";
	public final static String EXTRA_CONF_MASTER = "EXTRA_CONF_MASTER";
	/**
	 * The conference keys come in numbered sets. Suffixes 1 and 2 each carry a number, a time and
	 * a VPCALL value, so describing both parties takes six keys plus EXTRA_CONF_MASTER.
	 */
	public final static String EXTRA_CONF_VNUMBER1 = "EXTRA_CONF_VNUMBER1";
	public final static String EXTRA_CONF_TIME1 = "EXTRA_CONF_TIME1";
	public final static String EXTRA_CONF_VPCALL1 = "EXTRA_CONF_VPCALL1";
	public final static String EXTRA_CONF_VNUMBER2 = "EXTRA_CONF_VNUMBER2";
	public final static String EXTRA_CONF_TIME2 = "EXTRA_CONF_TIME2";
	public final static String EXTRA_CONF_VPCALL2 = "EXTRA_CONF_VPCALL2";
	/**
	 * The EXTRA_REGISTRATION_* keys carry the direct-login flag, country code, phone number,
	 * password and user name together. Their text differs from the VPHO_REGISTRATION_* keys in
	 * VPHOConstant, so one set cannot stand in for the other.
	 */
	public final static String EXTRA_REGISTRATION_DIRECT_LOGIN = "EXTRA_REGISTRATION_DIRECT_LOGIN";
	public final static String EXTRA_REGISTRATION_COUNTRY_CODE = "EXTRA_REGISTRATION_COUNTRY_CODE";
	public final static String EXTRA_REGISTRATION_PHONE_NUMBER = "EXTRA_REGISTRATION_PHONE_NUMBER";
	public final static String EXTRA_REGISTRATION_PASSWORD = "EXTRA_REGISTRATION_PASSWORD";
	public final static String EXTRA_REGISTRATION_USER_NAME = "EXTRA_REGISTRATION_USER_NAME";
}
