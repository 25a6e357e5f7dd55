package com.altetia.constant;

/**
 * 
 * Categories and Actions tracked for Analytics 
 *
 */
public class AnalyticsConstant {
	
	// if there is no internet connection by the time the user hits "get started" or "activate" and we know there is no connection
	public static final long NO_INTERNET = 999;
	
	// for when the user clicks "Get Started" on step 1 and the country view is empty
	public static final long REGISTRATION_STEP_ONE_COUNTRY_EMPTY = 1000;
	
	// for when the user clicks "Get Started" but the edit text is empty or invalid
	public static final long REGISTRATION_STEP_ONE_WRONG_PHONE_BY_REGEX = 1002;
	
	// for when the user clicks "Get Started" but we are already trying to send a pin number
	public static final long REGISTRATION_STEP_ONE_VERIFYING = 1001;
	
	// for when the user clicks "Send Again" on step 2 and the lockout time is not 0
	public static final long REGISTRATION_STEP_TWO_SEND_AGAIN = 1002;
	
	// for when the user clicks "Get Started" but the entered pin isn't the one we sent them
	public static final long REGISTRATION_STEP_TWO_DIFFERENT_NUMBER = 1002;
	
	// for when the user clicks "Get Started" but didn't enter 4 digits
	public static final long REGISTRATION_STEP_TWO_NOT_FOUR_DIGIT = 1002;
	
	// for when the user clicks "Get Started" but didn't enter any digits
	public static final long REGISTRATION_STEP_TWO_EMPTY_PIN = 1002;
	
	// for when the user clicks "Activate" on step 3 but enters a name already in the system ( probably)
	public static final long REGISTRATION_STEP_THREE_UNKNOWN = 1002;
	
	// for when the user clicks "Activate" on step 3 and the name field is empty
	public static final long REGISTRATION_STEP_THREE_EMPTY_NAME = 1004;
	
	// for when the user clicks "Activate" on step 3 and the name field is invalid
	public static final long REGISTRATION_STEP_THREE_INVALID_NAME = 1004;
	
}
