/*
 * Derives per-device audio, screen and display settings from the Build fields: API level, brand,
 * device, product and board. Most checks combine isCompatible, which is true when the running API
 * level is at least the given one, with exact or prefix matches on those fields that ignore case.
 * The private predicates are only reached through setFirstRunParameters. It writes each result
 * under a preference key through a single editor and commits once, so a caller must pass the
 * SharedPreferences it later reads. getDisplay keeps its result in a static field shared by every
 * caller.
 */
package com.altetia.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Display;

public class DeviceCompatibility {
    /**
     * Filled by the first getDisplay call. It is public and static, so any code can read it or
     * reset it.
     */
    public static Display display;

    /**
     * Only the first caller's Activity is used. Later calls return the cached Display whatever
     * Activity they pass, until display is set back to null.
     */
    public static Display getDisplay(Activity activity) {
        if (display == null) {
            display = activity.getWindowManager().getDefaultDisplay();
        }
        return display;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Returns false only when Build.DEVICE equals "umts_spyder", ignoring case; every other device
     * is reported as supported.
     */
    public static boolean isSupportChatBackground() {
        Log.d(THIS_FILE, "android.os.Build.BRAND:" + Build.BRAND + "android.os.Build.DEVICE" + Build.DEVICE);
        if (android.os.Build.DEVICE.equalsIgnoreCase("umts_spyder")) {
            return false;
        } else
            return true;
    }

    /**
     * Returns 3 only when both the brand and the device match the pair below; every other device
     * gets 0.
     */
    public static int getIncomingCallStream() {
        if (Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE.equalsIgnoreCase("g7a")) {
            return 3;
        }
        return 0;
    }

    /**
     * Unconditionally true, so callers never get a different answer per device.
     */
    public static boolean useVideoSmallerResolution() {
        return true;
    }

    private static final String THIS_FILE = "compatibility";

    /**
     * Check hardaware compatibility.
     * 
     * @return return true if device is compatible to old api that does not
     *         setSpeakerPhone But use setRoute
     */
    public static boolean useRoutingHack() {

        // True only below API 9, and then either for the listed product or for any device below
        // API 4. For example, API 8 on another product gives false, while API 3 gives true.
        boolean use_routing_api = false;

        Log.d(THIS_FILE, "Current device " + Build.BRAND + " - " + Build.DEVICE);
        if (!isCompatible(9)) {
            if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
                use_routing_api = true;
            } else {
                if (!isCompatible(4)) {
                    use_routing_api = true;
                }
            }
        }
        return use_routing_api;

    }

    /**
     * Check hardaware compatibility.
     * 
     * @return return true if device is compatible to old api that does not
     *         setSpeakerPhone But use setMode
     */
    private static boolean useModeHack() {

        // Every match is gated by an API level below 9, so from API 9 on the result is false for
        // all devices. Below that it is true only for the listed device names, the "thunder"
        // prefix or the listed product.
        boolean use_mode_api = false;

        Log.d(THIS_FILE, "Current device " + Build.BRAND + " - " + Build.DEVICE);
        if (!isCompatible(9)) {
            if (Build.DEVICE.equalsIgnoreCase("blade")) {
                use_mode_api = true;
            } else if (Build.DEVICE.equalsIgnoreCase("GT-I5500")) {
                use_mode_api = true;
            } else if (Build.PRODUCT.equalsIgnoreCase("htc_supersonic")) {
                use_mode_api = true;
            } else if (Build.DEVICE.toLowerCase().startsWith("thunder")) {
                use_mode_api = true;
            } else if (Build.DEVICE.equalsIgnoreCase("U8150") || Build.DEVICE.equalsIgnoreCase("U8110") || Build.DEVICE.equalsIgnoreCase("U8120")
                    || Build.DEVICE.equalsIgnoreCase("U8100")) {
                use_mode_api = true;
            }
        }
        return use_mode_api;
    }

    /**
     * Picks the audio mode to use in calls for this device.
     * 
     * @return the audio mode as a string: "0", "2" or "3"
     */
    private static String checkCallMode() {
        // Branches are tried in order and the first match wins. A device starting with "GT-I9100"
        // below API 11 gets "0", even at API 10, where the second branch would otherwise give "3".
        // Brand "sdg" or API 10 and up gives "3". Device "blade" or an API below 5 gives "2", and
        // everything else gets "0".
        String callMode = "";
        if (!isCompatible(11) && Build.DEVICE.toUpperCase().startsWith("GT-I9100")) {
            // Samsung
            // Galaxy
            // S2
            callMode = Integer.toString(0);
        } else if (Build.BRAND.equalsIgnoreCase("sdg") || isCompatible(10)) {
            callMode = "3";
        } else if (Build.DEVICE.equalsIgnoreCase("blade")) {
            callMode = Integer.toString(2);
        } else if (!isCompatible(5)) {
            callMode = Integer.toString(2);
        } else {
            callMode = Integer.toString(0);
        }
        return callMode;
    }

    /**
     * True only below API 9, for device names starting with either prefix after upper-casing.
     */
    private static boolean useSamsungGalaxySAudioModeHack() {
        // UNDER GINGERBREAD ONLY GALAXY S
        if (!isCompatible(9) && (android.os.Build.DEVICE.toUpperCase().startsWith("GT-I9000") || android.os.Build.DEVICE.toUpperCase().startsWith("GT-P1000"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return true on GT-I5800 / GT-I5801 products
     */
    private static boolean useAudioToneHack() {
        // The product is lower-cased before the prefix test, so the match ignores case.
        if ((android.os.Build.PRODUCT.toLowerCase().startsWith("gt-i5800")) || (android.os.Build.PRODUCT.toLowerCase().startsWith("gt-i5801"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Devices that may require a hack to keep the screen from turning off in
     * a call.
     * 
     * @return true if the awake-in-call hack should be used
     */
    private static boolean useAwakeInCallHack() {

        // Checks run in order. "vivo" is true at any API level; then every other device at API 11
        // or above is false, so the later branches only decide below API 11.
        if ((android.os.Build.DEVICE.equalsIgnoreCase("vivo"))) {
            return true;
        } else if (isCompatible(11)) {
            return false;
        } else if ((android.os.Build.PRODUCT.toLowerCase().startsWith("htc") || android.os.Build.BRAND.toLowerCase().startsWith("htc"))
                || (android.os.Build.PRODUCT.toLowerCase().equalsIgnoreCase("inc")) || (android.os.Build.DEVICE.equalsIgnoreCase("passion"))) {
            // Within the matching group, the listed device names are excluded, and "passion" is
            // excluded from API 9 on. Any other member of the group gets true, for example
            // "passion" at API 8.
            if ((android.os.Build.DEVICE.equalsIgnoreCase("hero")) || (android.os.Build.DEVICE.equalsIgnoreCase("magic"))
                    || (android.os.Build.DEVICE.equalsIgnoreCase("tatoo"))
                    || (android.os.Build.DEVICE.equalsIgnoreCase("dream") || android.os.Build.DEVICE.equalsIgnoreCase("legend"))) {
                return false;
            } else if (isCompatible(9) && (android.os.Build.DEVICE.equalsIgnoreCase("passion"))) {
                return false;
            } else {
                return true;
            }
        } else if ((!android.os.Build.BRAND.toLowerCase().startsWith("dell") || !android.os.Build.DEVICE.equalsIgnoreCase("streak"))
                && !android.os.Build.DEVICE.toLowerCase().contains("milestone2") && !android.os.Build.BOARD.toLowerCase().contains("sholes")
                && !android.os.Build.PRODUCT.toLowerCase().contains("sholes") && !android.os.Build.DEVICE.equalsIgnoreCase("olympus")) {
            // Reached for devices outside the exclusion list in the preceding condition; among
            // them, only a device containing "umts_jordan" below API 9 gets true.
            if (android.os.Build.DEVICE.toLowerCase().contains("umts_jordan") && !isCompatible(9)) {
                return true;
            } else {
                return false;
            }
        } else {
            // Reached only when the device matches one of the names, boards or products in the
            // preceding exclusion list, and all of those get true.
            return true;
        }
    }

    /**
     * The level and volume keys are added only in the two matching device and API cases. The
     * boolean flags and audio_mode are written on every call, replacing earlier values.
     */
    public static void setFirstRunParameters(SharedPreferences prefs) {
        SharedPreferences.Editor edt = prefs.edit();

        edt.putBoolean("awake_in_call_hack", useAwakeInCallHack());

        if (android.os.Build.DEVICE.toUpperCase().startsWith("GT-I9000") && !isCompatible(9)) {
            edt.putFloat("mic_level", 0.4f);
            edt.putFloat("speaker_level", 0.2f);
            edt.putBoolean("soft_volume", true);
        }

        if (android.os.Build.PRODUCT.equalsIgnoreCase("htc_supersonic") && !isCompatible(9)) {
            edt.putFloat("mic_level", 0.5f);
            edt.putFloat("speaker_level", 1.5f);
        }

        edt.putBoolean("use_routing_api", useRoutingHack());

        edt.putBoolean("use_mode_api", useModeHack());
        edt.putBoolean("set_audio_generate_tone", useAudioToneHack());

        edt.putBoolean("use_galaxy_hack", useSamsungGalaxySAudioModeHack());

        // Check mode to use
        edt.putString("audio_mode", checkCallMode());
        // Nothing is stored until this commit, which writes all keys together.
        edt.commit();

    }

}
