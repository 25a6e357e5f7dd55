/*
 * Shared constants for the registration flow: Google Analytics category and action tags, the
 * action strings that name each registration screen, and Class references to the activities behind
 * those screens.
 */
package com.altetia.ui.registration;

public class LogInPack {
    public static final String ANALYTICS_CATEGORY_TAG = "ANDROID_REGISTRATION_PROCESS";
    public static final String ANALYTICS_ACTION_TAG_REQUEST_IVR = "VERIFY_PHONE_IVR";
    public static final String ANALYTICS_ACTION_TAG_STEP_ONE = "VERIFY_PHONE_NUMBER";
    public static final String ANALYTICS_ACTION_TAG_STEP_TWO = "VERIFY_PIN";
    public static final String ANALYTICS_ACTION_TAG_STEP_THREE = "VERIFY_NAME";
    public static final String ANALYTICS_ACTION_TAG_LOGIN = "LOGIN_PROCESS";
    /**
     * Static and mutable, so one value is shared across the whole process; it starts false.
     */
    public static boolean isRegistrationOpened = false;

    /**
     * Inner class, but its constants are compile-time values, so callers read them as
     * LogInPack.Actions.X without an instance; step three stores SHOW_REGISTRATION_STEP_THREE as
     * the saved registration location.
     */
    public class Actions {

        public static final String SHOW_WELCOME_SCREEN = "WELCOMESCREEN";
        public static final String SHOW_REGISTRATION_STEP_ONE = "REGISRATIONSTEPONE";
        public static final String SHOW_REGISTRATION_STEP_TWO = "REGISRATIONSTEPTWO";
        public static final String SHOW_REGISTRATION_STEP_THREE = "REGISRATIONSTEPTHREE";
    }

    /**
     * These are instance fields, so reading them needs a LogInPack object, unlike the static
     * constants above.
     */
    public final Class<?> WELCOME_SCREEN = WelcomeScreenActivity.class;
    public final Class<?> REGISTRATION_ONE = RegistrationStepOneActivity.class;
    public final Class<?> REGISTRATION_TWO = RegistrationStepTwoActivity.class;
    public final Class<?> REGISTRATION_THREE = RegistrationStepThreeActivity.class;

}
