/*
 * Static helpers around Android SharedPreferences. Each setter opens a preferences file in private
 * mode (the named file, or config_shared_preferences when no prefName is given), writes one key
 * and commits synchronously before returning. Each getter reads one key and falls back to the
 * caller's default. The constants are key names for callers to pass; keys can also be arbitrary
 * strings, as VPHOChatManager.addNewRecord uses a contact's vName as a key in the default file.
 */
package com.altetia.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

public class VPHOConfigManager {
	public static final String CONFIG_SHARED_PREFERENCES = "config_shared_preferences";
	public static final String DATE_WHEN_SINGUP = "DATE_WHEN_SINGUP";
	public static final String USE_GALAXY_HACK = "use_galaxy_hack";
	public static final String AWAKE_IN_CALL_HACK = "awake_in_call_hack";
	public static final String PHONEBOOK_SYNC = "phone_book_sync";
	public static final String FIRST_TIME_LOGIN = "first_time_login";
	public static final String UPDATE_TIME_STAMP = "update_time_stamp";
	public static final String USE_MODE_API = "use_mode_api";
	public static final String USE_ROUTING_API = "use_routing_api";
	public static final String SOFT_VOLUME = "soft_volume";
	public static final String MIC_LEVEL = "mic_level";
	public static final String SPEAKER_LEVEL = "speaker_level";
	public static final String MICRO_SOURCE = "micro_source";
	public static final String AUDIO_MODE = "audio_mode";
	public static final String SET_AUDIO_GENERATE_TONE = "set_audio_generate_tone";
	public static final String IS_USE_DEFAULT_RESOLUTION_VIDEO_REC = "is_use_default_resolution_video_rec";
	public static final String RATE_ME_DIALOG_COUNTER = "rate_me_dialog_counter";
	public static final String FRIEND_CONTACT_LIST = "friend_contact_list";
	public static final String IS_REQUEST_TO_ADD_CONTACT = "is_request_to_add_contact";

	/**
	 * The prefName overloads behave like the default-file ones below, but in a file the caller
	 * names.
	 */
	public static void setConfigBoolean(Context context, String key, boolean value, String prefName){
		SharedPreferences settings = context.getSharedPreferences(prefName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void setConfigString(Context context, String key, String value, String prefName) {
		SharedPreferences settings = context.getSharedPreferences(prefName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void setConfigLong(Context context, String key, long value, String prefName) {
		SharedPreferences settings = context.getSharedPreferences(prefName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Picks the put method from the runtime type: String, Integer, Long, Float, and anything else
	 * is cast to Boolean. A Double therefore throws ClassCastException, and null unboxes to a
	 * NullPointerException.
	 */
	public static void setConfig(Context context, String key, Object object, String prefName){
		SharedPreferences settings = context.getSharedPreferences(prefName, 0);
		SharedPreferences.Editor editor = settings.edit();
		if(object instanceof String) {
			editor.putString(key, (String) object);
		} else if(object instanceof Integer) {
			editor.putInt(key, (Integer)object);
		} else if(object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else if(object instanceof Float) {
			editor.putFloat(key, (Float)object);
		} else {
			editor.putBoolean(key, (Boolean) object);
		}
		editor.commit();
	}

	/**
	 * Overloads without prefName write to config_shared_preferences.
	 */
	public static void setConfigBoolean(Context context, String key, boolean value){
			SharedPreferences settings = context.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.commit();
	}

	public static void setConfigString(Context context, String key, String value) {
            SharedPreferences settings = context.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
	}

        public static void setConfigLong(Context context, String key, long value) {
            SharedPreferences settings = context.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(key, value);
            editor.commit();
	}

	/**
	 * Same type dispatch as the prefName version. A value stored as Integer must be read back with
	 * getConfigInteger, because SharedPreferences throws ClassCastException when the stored type
	 * differs from the getter's.
	 */
	public static void setConfig(Context context, String key, Object object){
		SharedPreferences settings = context.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
		SharedPreferences.Editor editor = settings.edit();
		if(object instanceof String) {
			editor.putString(key, (String) object);
		} else if(object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if(object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else if(object instanceof Float) {
			editor.putFloat(key, (Float)object);
		} else {
			editor.putBoolean(key,(Boolean) object);
		}
		editor.commit();
	}

	/**
	 * Returns defaultValue when the key is absent; a key stored under another type throws
	 * ClassCastException.
	 */
	public static boolean getConfigBoolean(Context c, String key, boolean defaultValue, String prefName) {
		SharedPreferences presets = c.getSharedPreferences(prefName, 0);
		return presets.getBoolean(key, defaultValue);
	}

	public static float getConfigFloat(Context c, String key, float defaultValue, String prefName) {
            SharedPreferences presets = c.getSharedPreferences(prefName, 0);
            return presets.getFloat(key, defaultValue);
	}

	public static String getConfigString(Context c, String key, String defaultValue, String prefName) {
            SharedPreferences presets = c.getSharedPreferences(prefName, 0);
            return presets.getString(key, defaultValue);
	}

        public static long getConfigLong(Context c, String key, long defaultValue, String prefName) {
            SharedPreferences presets = c.getSharedPreferences(prefName, 0);
            return presets.getLong(key, defaultValue);
	}

	public static int getConfigInteger(Context c, String key, int defaultValue, String prefName) {
            SharedPreferences presets = c.getSharedPreferences(prefName, 0);
            return presets.getInt(key, defaultValue);
	}

	/**
	 * Default-file getters; like the setters, they share config_shared_preferences with every
	 * caller that omits prefName.
	 */
	public static boolean getConfigBoolean(Context c, String key, boolean defaultValue) {
		SharedPreferences presets = c.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
		return presets.getBoolean(key, defaultValue);
	}

	public static float getConfigFloat(Context c, String key, float defaultValue) {
            SharedPreferences presets = c.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
            return presets.getFloat(key, defaultValue);
	}

	public static String getConfigString(Context c, String key, String defaultValue) {
            SharedPreferences presets = c.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
            return presets.getString(key, defaultValue);
	}

        public static long getConfigLong(Context c, String key, long defaultValue) {
            SharedPreferences presets = c.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
            return presets.getLong(key, defaultValue);
	}

	public static int getConfigInteger(Context c, String key, int defaultValue) {
		SharedPreferences presets = c.getSharedPreferences(CONFIG_SHARED_PREFERENCES, 0);
		return presets.getInt(key, defaultValue);
	}

	/**
	 * A null context gives false, the 12-hour case; otherwise the result is the device's 24-hour
	 * setting.
	 */
	public static boolean is24HourFormat(Context ctx){
		if(ctx==null) {
                    return false;
                } else {
                    return DateFormat.is24HourFormat(ctx);
                }
	}

}
