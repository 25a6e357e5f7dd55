/*
 * Gathers the numeric codes, string keys, folder names and service addresses shared across
 * calling, chat history, registration, presence and preferences. Most members are final. The video
 * defaults, directory names, service addresses, login preference keys and isLocalNameSet are plain
 * public statics, though, so any code can reassign them at runtime and every later reader sees the
 * change. Codes are grouped by prefix, and the same number recurs across groups: 1000 is
 * CALL_TYPE_OUTGOING, REASON_LOGGEDON, SERVER_LOGIN and CALL_TYPE_OUTGOING's neighbours' base. A
 * raw number therefore only has meaning together with the group it came from. There are no methods
 * and no required call order.
 */
package com.altetia.constant;

public class VPHOConstant {
	
	/**
	 * A single mutable flag shared by the whole process, starting false. Setting it anywhere
	 * changes it for every reader.
	 */
	public static boolean isLocalNameSet = false;
	public static int CODEC_LINEARLE = 15;
	public static int DEFAULT_FRAMERATE = 10;
	/**
	 * The default frame is 176 wide by 144 high, the QCIF size. Because these defaults are
	 * non-final, a runtime change affects every capture set up afterwards.
	 */
	public static int DEFAULT_VIDEOWIDTH = 176;
	public static int DEFAULT_VIDEOHEIGHT = 144;
	public static int DEFAULT_VIDEOQUALITY = 38;
	public static int DEFAULT_VIDEOCODEC = 875967048; // FourCC "H264"
	public static int DEFAULT_FRAMEPERIOD = 80;
	public static boolean DEFAULT_VIDEO_NEED_WORKAROUND = false;
	public static String VPHOPath = "vpho";
	public static String VPHOPrivateDir = "";
	public static String VPHOHomeDir = "";	
	
	// PHONE VERIFICATION
	public static String REGISTRATION_VERIFY_PHONE_URL_RELEASE         = "https://api.callapp.example/service/addsmsclient?type=phonemobile";
	/**
	 * Each service has a RELEASE and a DEBUG address with the same path and the same type query
	 * parameter, differing only in host. Choosing between them is left to the caller, and since
	 * the fields are non-final they can also be replaced at runtime.
	 */
	public static String REGISTRATION_VERIFY_PHONE_URL_DEBUG           = "https://branch.devvendor.example/service/addsmsclient?type=phonemobile";
	
	// PIN VERIFICATION
	public static String REGISTRATION_VERIFY_PIN_URL_RELEASE           = "https://api.callapp.example/service/addsmsclient?type=pin";
	public static String REGISTRATION_VERIFY_PIN_URL_DEBUG             = "https://branch.devvendor.example/service/addsmsclient?type=pin";
	
	// NAME VERIFICATION
	public static String REGISTRATION_VERIFY_NAME_URL_RELEASE          = "https://api.callapp.example/service/addsmsclient?type=profiledata";
	public static String REGISTRATION_VERIFY_NAME_URL_DEBUG            = "https://branch.devvendor.example/service/addsmsclient?type=profiledata";
	
	// REQUEST CALL
	public static String REGISTRATION_REQUEST_IVR_URL_RELEASE          = "https://api.callapp.example/service/addsmsclient?type=ivr";
	public static String REGISTRATION_REQUEST_IVR_URL_DEBUG            = "https://api.devvendor.example/service/addsmsclient?type=ivr";
	
	// VPHO CALL OUT
	public static String CALLING_OUT_CHECK_PRICE_URL_RELEASE           = "https://api.callapp.example/service/callprice?type=getpricebyphone";
	public static String CALLING_OUT_CHECK_PRICE_URL_DEBUG             = "https://api.devvendor.example/service/callprice?type=getpricebyphone";
	public static String CALLING_OUT_GET_PRODUCT_LIST_URL_RELEASE      = "https://api.callapp.example/service/productsmanager?type=getproductslist";
	public static String CALLING_OUT_GET_PRODUCT_LIST_URL_DEBUG        = "https://api.devvendor.example/service/productsmanager?type=getproductslist";
	public static String CALLING_OUT_CHECK_PURCHASE_URL_RELEASE        = "https://api.callapp.example/service/productsmanager?type=checkpurchase";
	public static String CALLING_OUT_CHECK_PURCHASE_URL_DEBUG          = "https://api.devvendor.example/service/productsmanager?type=checkpurchase";
	
	public static String VPHO_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.altetia";
	
	/** Define VPHO shared preferences data */
	public static String VPHO_LOGIN_SHARED_PREFERENCES   = "VPHOLOGINDATANEW";
	/**
	 * VPHO_LOGIN_SHARED_PREFERENCES names the stored preference set, and the strings here are keys
	 * inside it. Changing any of these strings means values saved under the old text are no longer
	 * found.
	 */
	public static String VPHO_LOGIN_USER_NAME            = "vphologin";
	public static String VPHO_LOGIN_PASSWORD            = "vphopassword";
	public static String VPHO_REGISTRATION_LOCATION      = "VPHO_REGISTRATION_LOCATION";
	public static String VPHO_REGISTRATION_PHONE_NUMBER  = "VPHO_REGISTRATION_PHONE_NUMBER";
	public static String VPHO_REGISTRATION_COUNTRY_CODE  = "VPHO_REGISTRATION_COUNTRY_CODE";
	public static String VPHO_REGISTRATION_USERNAME      = "VPHO_REGISTRATION_USERNAME";
	public static String VPHO_REGISTRATION_PASSWORD      = "VPHO_REGISTRATION_PASSWORD";
	public static String VPHO_REGISTRATION_PIN           = "VPHO_REGISTRATION_PIN";
	
	/** registration steps */
	public static final short REGISTRATION_VERIFY_PHONE = 1;
	/**
	 * Registration steps are numbered 1 to 4 in the order phone, pin, name, then IVR request. Each
	 * step matches by name one RELEASE/DEBUG address pair above.
	 */
	public static final short REGISTRATION_VERIFY_PIN = 2;
	public static final short REGISTRATION_VERIFY_NAME = 3;
	public static final short REGISTRATION_REQUEST_IVR = 4;
	
	/**
	 * The BC_ codes here mix small values, 2 to 6, with 100, 101 and 135. Together with BC_VOICE
	 * (0) and BC_AUDIOVIDEO (1) further down, the small ones fill 0 to 6 without a gap, and
	 * BC_LAST is set to the top of that run.
	 */
	public static final int BC_CALLHISTORY = 135;
	public static final int BC_CHAT = 2;
	public static final int BC_CONTACT = 100;
	public static final int BC_CHATTIME = 101;
	public static final int BC_FILE = 4;
	public static final int BC_SMS = 3;
	public static final int BC_VIDEOMSG = 6;
	public static final int BC_VIDEO = 5;
	
	/** histories */
	public static final int HISTORY_EVENT_STATUS_INCOMING = 0;
	/**
	 * History statuses group the receiving side as 0 to 2 and the sending side as 3 to 6, followed
	 * by the two call-failure codes and the missed-call code. HISTORY_EVENT_MISSEDCALLED lacks
	 * STATUS in its name but continues the same numbering at 9.
	 */
	public static final int HISTORY_EVENT_STATUS_RECEIVING = 1;
	public static final int HISTORY_EVENT_STATUS_RECEIVED = 2;
	public static final int HISTORY_EVENT_STATUS_OUTGOING = 3;
	public static final int HISTORY_EVENT_STATUS_SENDING = 4;
	public static final int HISTORY_EVENT_STATUS_SENT  = 5;
	public static final int HISTORY_EVENT_STATUS_REMOTERECEIVED = 6;
	public static final int HISTORY_EVENT_STATUS_OUTCALLFAILED = 7;
	public static final int HISTORY_EVENT_STATUS_INCALLFAILED = 8;
	public static final int HISTORY_EVENT_MISSEDCALLED = 9;
	
	/**
	 * The seen flag is inverted relative to its name: 1 means not seen and 0 means seen. Summing
	 * the flags therefore counts unseen events; for example, flags 1, 0, 1 give 2.
	 */
	public static final int NEW_EVENT_NOT_SEEN = 1;
	public static final int NEW_EVENT_SEEN = 0;
	
	/** call states */
	public final static int VPCS_IDLE = 0;
	/**
	 * Call-state values are declared out of numeric order. VPCS_INCONNECTING is 6 while
	 * VPCS_INCALLPROCEEDING is 4 and VPCS_INALERTED is 5, and VPCS_HELD (7) is declared after
	 * VPCS_CONNECTED (8). Compare against the named constants rather than assuming that
	 * declaration order follows value order.
	 */
	public final static int VPCS_CONNECTING = 1;
	public final static int VPCS_CALLPROCEEDING = 2;
	public final static int VPCS_ALERTED =3;
	public final static int VPCS_INCONNECTING = 6;
	public final static int VPCS_INCALLPROCEEDING = 4;
	public final static int VPCS_INALERTED = 5;
	public final static int VPCS_CONNECTED = 8;
	public final static int VPCS_HELD = 7;
	public final static int VPCS_TERMINATED = 10;
	public final static int VPCS_RECORDING = 11;
	public final static int VPCS_DISCONNECTING = 9;
	
	public final static int RATE_DIALOG_MAX_COUNTER = 10;
	
	/**
	 * Call types span 999 to 1005. CALL_TYPE_EMPTY is 1001, while EMPTY_CALL_TYPE further down is
	 * 0, so the two "empty" values are not interchangeable.
	 */
	public final static int CALL_TYPE_OUTGOING = 1000;
	public final static int CALL_TYPE_EMPTY = 1001;
	public final static int CALL_TYPE_MISSCALLED = 1002;
	public final static int CALL_TYPE_INCOMING = 999;
	public final static int CALL_TYPE_ENDED = 1003;
	public final static int CALL_TYPE_ENDED_OTHER = 1004;
	public final static int CALL_TYPE_USER_ALERTED = 1005;

	/**
	  * HISTORY updating
	  * 0 - add
	  * 2 - delete
	  * 4 - update
	  * 7 - clear badge
	  */
	public final static int HISTORY_CHAT_ADD = 0;
	/**
	 * Chat, contact-list and call-history update codes share no value. Chat uses 0, 2, 4 and 7,
	 * contact list uses 10 and 11, and call history uses 1, 3, 5, 6, 12, 13 and 14, so a code
	 * alone identifies its group. Call codes are short and the others are int.
	 */
	public final static int HISTORY_CHAT_DEL = 2;
	public final static int HISTORY_CHAT_UPD = 4;
	public final static int HISTORY_CHAT_CLR_BADGE = 7;
	
	public final static int HISTORY_CONTACTLIST_ADD = 10;
	public final static int HISTORY_CONTACTLIST_UPD = 11; // Remote request for contacts list update

	/**
	  * CALL HISTORY updating
	  * 1 - add new call to the list
	  * 3 - delete all calls by vnumber
	  * 6 - delete all call in the history
	  * 5 - update unseencall counter
	  * 13 - update unseencall counter to 0
	  * 12 - delete single call 
	  */
	public final static short HISTORY_CALL_ADD = 1;
	public final static short HISTORY_CALL_DEL = 3;
	public final static short HISTORY_CALL_DEL_ALL = 6;
	public final static short HISTORY_CALL_UPD = 5;
	public final static short HISTORY_CALL_CLR_BADGE = 13;
	public final static short HISTORY_CALL_DEL_SINGLE = 12;
	public final static short HISTORY_CALL_ENDED = 14;

	/**
	 * SMS MESSAGE TYPES : sms typed for the communication between clients 
	 */
	public final static int SMSTYPE_NORMAL = 0;
	/**
	 * SMS types run 0 to 8 in sequence. The CONTACTADDED trio is the notice itself (3), its
	 * positive acknowledgement (4) and its negative acknowledgement (5).
	 */
	public final static int SMSTYPE_MISSEDCALLS = 1;
	public final static int SMSTYPE_DELIVERYREPORT = 2;
	public final static int SMSTYPE_CONTACTADDED = 3;
	public final static int SMSTYPE_CONTACTADDED_ACK = 4;
	public final static int SMSTYPE_CONTACTADDED_NACK = 5;
	public final static int SMSTYPE_NEWFILE = 6;
	public final static int SMSTYPE_FILEDELIVERED = 7;
	public final static int SMSTYPE_CONTACTSUPDATED = 8;

	/** password things **/
public	final static int REASON_LOGGEDON = 1000;
/**
 * REASON_LOGGEDON (1000) and REASON_DISCONNECTED (9) have the same numbers as SERVER_LOGIN and
 * SERVER_DISCONNECTED below, so a reason code and an update id for the same event carry the same
 * value.
 */
public	final static int REASON_VERSIONOLD = 1001;
public	final static int REASON_TIMEOUT = 8;
public	final static int REASON_DISCONNECTED = 9;
public	final static int REASON_AUTHERROR = 10;
public	final static int REASON_NOTFOUND = 11;
	
	/** user status */
public	final static int USERSTATUS_ONLINE = 0;
/**
 * USERSTATUS_* and AOL_* number states differently: offline is 2 in one set and 1 in the other,
 * and online is 0 versus 2. A value therefore cannot be copied from one set into the other as is.
 */
public	final static int USERSTATUS_SHOWOFFLINE = 1;
public	final static int USERSTATUS_OFFLINE = 2;
public	final static int USERSTATUS_LIMITED = 3;
public	final static int USERSTATUS_WEBCAMPRESENT = 4;
public	final static int USERSTATUS_LIMITED_WEBCAMPRESENT = 5;
	
	/** advanced user status */
public	final static int AOL_UNKNOWN = 0;
public	final static int AOL_OFFLINE = 1;
public	final static int AOL_ONLINE = 2;
public	final static int AOL_LIMITED = 4;
public	final static int AOL_WEBCAMPRESENT = 5;
public	final static int AOL_LIMITED_WEBCAMPRESENT = 6;
public	final static int AOL_CALLFORWARDING = 7;
	
	/** SLIDING VIEW SELUCTOR */
public	final static short TAB_CONTACTS = 0;
/**
 * TAB_* numbers 0 to 5 line up one to one with the TAB_*_TAG strings further down. The tag for the
 * dial tab is named TAB_DIALPAD_TAG.
 */
public	final static short TAB_CHATTING = 1;
public	final static short TAB_DIAL = 2;
public	final static short TAB_HISTORY = 3;
public	final static short TAB_PROFILE = 4;
public	final static short TAB_CALL = 5;
	
	/** update id */
public	final static int SERVER_LOGIN = 1000;
public	final static int SERVER_DISCONNECTED = 9;	
	
/**
 * TCPFT codes are declared out of order, but together they cover 0 to 18 with each value used
 * once. The TX and RX prefixes separate sent kinds from received kinds.
 */
public	final static int TCPFT_TXGREETING		= 1;
public	final static int TCPFT_TXAB				= 2;
public	final static int TCPFT_RXAB				= 3;
public	final static int TCPFT_TXMYDETAILS		= 4;	
public	final static int TCPFT_RXMYDETAILS 		= 5;
public	final static int TCPFT_RXCONTACTS		= 6;
public	final static int TCPFT_TXCONTACTS		= 7;
public	final static int TCPFT_RXPICT			= 8;
public	final static int TCPFT_RXVPICT			= 9;
public	final static int TCPFT_TXFACEBOOKIDS	= 14;
public	final static int TCPFT_TXTWITTERIDS	= 15;
public	final static int TCPFT_TXGMAILIDS		= 16;
public	final static int TCPFT_TXFILE           = 12;
public	final static int TCPFT_RXFILE           = 11;
public	final static int TCPFT_RXMSG            = 0;
public	final static int TCPFT_TXPHONEBOOK      = 13;
public	final static int TCPFT_TXPICT			= 10;
public	final static int TCPFT_TXPARTIALCONTACTS = 17;
public	final static int TCPFT_TXPARTIALCONTACTSBUFFER = 18;
	
public	final static int BC_VOICE = 0;
public	final static int BC_AUDIOVIDEO = 1;
/**
 * BC_NOTHING is 31, apart from every other BC_ value, so it cannot collide with a real broadcast
 * code.
 */
public	final static int BC_NOTHING = 31;
//Update this value when add change this interface by 
//adding new broadcast receiver !!!
public	final static int BC_LAST = 6;
	
	/** Text Size Change */
public static final short TEXT_SIZE_SMALL = 0; 
public static final short TEXT_SIZE_NORMAL = 1;
public static final short TEXT_SIZE_LARGE = 2;
	
	
	/** Incognito mode search type */
public	final static int USERSEARCH_VNAME =    1;
/**
 * The search types are distinct powers of two, so they combine into one bitmask. Searching by
 * vname and last name is 1 | 8 = 9, and (mask & USERSEARCH_LASTNAME) != 0 tests one field back
 * out. All six together give 63.
 */
public	final static int USERSEARCH_VNUMBER =  2;
public	final static int USERSEARCH_FIRSTNAME   =  4;
public	final static int USERSEARCH_LASTNAME =  8;
public	final static int USERSEARCH_EMAIL =  16;
public	final static int USERSEARCH_PHONENUMBER =  32;
	
public	final static int OPERATION_ASK = 0;
public	final static int OPERATION_DEACTIVATE = 1;
public	final static int OPERATION_ACTIVATE = 2;
public	final static int OPERATION_ACTIVATE_ONOFFLINE = 3;
	
public	final static String PATH_MEDIA = "VPHOFiles";
public	final static String PATH_DATA = "Data";
public	final static String PATH_BACKGROUND = "VPHOChatBackground";
public	final static String PATH_CACHE = "VPHOCache";
	
public	final static String CONTACT_ID_NOT_ASSOCIATED = "CONTACT_ID_NOT_ASSOCIATED";
	
	// Mobile call settings
public	final static int CALL_METHOD_VPHO	=	33;
/**
 * The EMPTY_* values are all 0, which neither call method uses (33 and 34). A zero method or cost
 * is therefore distinguishable from any real one, and EMPTY_TIME is the long form for time fields.
 */
public	final static int CALL_METHOD_PAID	=	34;
public	final static int EMPTY_CALL_TYPE	= 0;
public	final static int EMPTY_CALL_METHOD	= 0;
public	final static int EMPTY_COST			= 0;
public	final static int EMPTY_ID			= 0;
public	final static long EMPTY_TIME		= 0;
	
	//pending action
public final static int PENDING_ACTION_ADD = 0;
/**
 * PENDING_ACTION_* and PENDING_TYPE_* both use 0 and 1, so a stored value alone does not say which
 * of the two pairs it belongs to.
 */
public final static int PENDING_ACTION_UPDATE = 1;
public final static int PENDING_TYPE_NEW =0;
public final static int PENDING_TYPE_OLD =1;
	
/**
 * The stored key text differs from the constant names; for example, VPHOPREFERENCES_TAB is saved
 * under "PREF_TAB_MENU". Look up stored data by the string value, not the field name.
 */
public	final static String VPHOPREFERENCES_NOTIFSOUND		= "PREF_NOTIFICATION_SOUND";
public	final static String VPHOPREFERENCES_NOTIFVIBRATE	= "PREF_NOTIFICATION_VIBRATE";
public	final static String VPHOPREFERENCES_NOTIFTEXT		= "PREF_NOTIFICATION_TEXT";
public	final static String VPHOPREFERENCES_TAB				= "PREF_TAB_MENU";
public	final static String VPHOPREFERENCES_TEXTSIZE		= "PREF_TEXT_SIZE";
public	final static String VPHOPREFERENCES_INVSEARCH		= "PREF_INVISIBLE_SEARCH";
public	final static String VPHOPREFERENCES_UNKCALL			= "PREF_UNKNOWN_CALL";
public	final static String VPHOPREFERENCES_CHATBACKGROUND	= "PREF_CHAT_BACKGROUND";
public	final static String VPHOPREFERENCES_CHATMESS		= "PREF_CHATMESS";
public	final static String VPHOPREFERENCES_CHATREPLY		= "PREF_CHAT_REPLY";
public	final static String VPHOPREFERENCES_GEOTAGGING		= "PREF_GEOTAGGING";
	
public	final static String CHAT_ALERT_GEOLOCATION = "CHAT_ALERT_GEOLOCATION";
	
public	final static String TAB_CONTACTS_TAG = "Contacts";
public	final static String TAB_CHATTING_TAG = "Chat";
public	final static String TAB_DIALPAD_TAG = "Dial";
public	final static String TAB_HISTORY_TAG = "History";
public	final static String TAB_PROFILE_TAG = "Profile";
public	final static String TAB_CALL_TAG = "Call";
	
public	final static int CROP_TYPE_FILE_PHOTO_PROFILE = 0;
public	final static int CROP_TYPE_FILE_EXIST_PROFILE = 1;
public	final static int CROP_TYPE_FILE_PHOTO_BACKGROUND = 2;
public	final static int CROP_TYPE_FILE_EXIST_BACKGROUND = 3;
	
/**
 * The limit is decimal: 3000000 is smaller than 3 × 1024 × 1024 = 3145728.
 */
public	final static long MAXIMUM_FILE_SIZE = 3000000; //3 MB
	
public	final static int CHAT_INCREMENT_DEFAULT = 30;

	// OS version levels
public static final int OS_ECLAIR = 3;
public static final int OS_FROYO = 4;
public static final int OS_GINGERBREAD = 5;
public static final int OS_HONEYCOMB = 6;
public static final int OS_ICS = 7;
public static final int OS_JELLYBEAN = 9;
	
	// Audio Echo Cancellation Type
public static final int AEC_LONG = 0x1000;
public static final int AEC_VERYLONG = 0x2000;
public static final int AEC_SHORT = 0x0400;
public static final int AEC_LONGER = 0x1800;
public static final int AEC_NONE = 0;

/**
 * AES_ levels rise from NONE (0) through LOW (1) to HIGH (2) and form a separate set from the AEC_
 * values.
 */
public static final int AES_NONE = 0;
public static final int AES_LOW = 1;
public static final int AES_HIGH = 2;
}
