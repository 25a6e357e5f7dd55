/*
 * Manages a Facebook login and the owner's Facebook id. Each constructor builds a new client for
 * the app id, stores it in the static facebook field shared by every instance, and restores any
 * saved session into it. login starts authorization only when the session is invalid.
 * LoginDialogListener then requests the user's id, stores it on the owner profile, saves the
 * session and starts a contact sync; on failure it clears the saved session instead. getMe keeps
 * one shared instance, created with the first Context passed.
 */
package com.altetia.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.altetia.NativeLib;
import com.altetia.bean.Contact;
import com.altetia.facebook.DialogError;
import com.altetia.facebook.Facebook;
import com.altetia.facebook.FacebookError;
import com.altetia.manager.VPHOContactManager;

import org.json.JSONObject;

public class FacebookUtil {
    /**
     * Requested at authorization, unless the four-argument constructor is given other permissions.
     */
    public static final String[] PERMISSIONS =
            new String[] {"publish_checkins", "offline_access", "read_friendlists", "publish_stream"};
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private String[] permissions;
    public static Contact userProfile = null;
    private static final String LOG_TAG = "VPHO:FacebookUtil";
    private Context context;
    private static FacebookUtil facebookUtil;
    /**
     * Static, so constructing any FacebookUtil replaces the client seen by getFacebookMe and by
     * every existing instance.
     */
    private static Facebook facebook = null;

    /**
     * The Context and owner profile are taken only on the first call. Later calls return the same
     * instance whatever Context they pass, unless setMe replaces it.
     */
    public static FacebookUtil getMe(Context context) {
        if (facebookUtil == null) {
            Contact userProfile = VPHOContactManager.getInstance().getOwnerProfile();
            facebookUtil = new FacebookUtil(APP_ID, context, PERMISSIONS, userProfile);
        }
        return facebookUtil;
    }

    public FacebookUtil(Context context) {
        facebook = new Facebook(APP_ID);
        FacebookSessionStore.restore(facebook, context);
        this.context = context;
        this.permissions = PERMISSIONS;
    }

    public static void setMe(FacebookUtil util) {
        facebookUtil = util;
    }

    public FacebookUtil(String appId, Context context, String[] permissions, Contact curProfile) {
        facebook = new Facebook(appId);
        FacebookSessionStore.restore(facebook, context);
        this.context = context;
        this.permissions = permissions;
    }

    public static Facebook getFacebookMe() {
        return facebook;
    }

    public void login(Context c, Activity activity) {
        // With a valid restored session nothing happens, and no listener callback runs.
        if (!facebook.isSessionValid()) {
            facebook.authorize(activity, permissions, new LoginDialogListener());
        }
    }

    public void loginAndGetUserId(Context c, Activity activity) {
        Log.d(LOG_TAG, "LOGIN AND GET USER ID");
        login(c, activity);
    }

    /**
     * Returns the "id" field of the "me" request. Any failure, including an invalid session or a
     * failed request or parse, returns the string "error", which onComplete checks for.
     */
    public String getFacebookUserId() {
        Log.d(LOG_TAG, "about to post to wall");

        if (facebook.isSessionValid()) {
            try {
                JSONObject json = new JSONObject(facebook.request("me"));
                String fbId = json.getString("id");
                setFacebookIdToProfile(fbId);
                return fbId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(LOG_TAG, "SESSION INVALID IN POST MESSAGE ON WALL");
        }
        return "error";
    }

    public Facebook getFacebook() {
        return facebook;
    }

    private final class LoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            Log.d(LOG_TAG, "oncomplete");
            String response = getFacebookUserId();
            // Any result containing "error" is treated as a failure, which covers the value
            // getFacebookUserId returns when it fails.
            if (response.contains("error")) {
                FacebookSessionStore.clear(context, facebook);
                Toast.makeText(context, "Error occured when connecting to facebook. Please try again later.", Toast.LENGTH_LONG).show();
            } else {
                // The session is saved only after an id was obtained, so a failed login leaves no
                // stored session.
                setFacebookIdToProfile(response);
                // Save session
                FacebookSessionStore.save(facebook, context);
                VPHOContactManager.getInstance().retrieveContactToSync(false, true);
                Toast.makeText(context, "Connected to Facebook.", Toast.LENGTH_LONG).show();
            }
            Log.d(LOG_TAG, "complete");
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Log.d(LOG_TAG, "facebook error");
        }

        @Override
        public void onError(DialogError e) {
            Log.d(LOG_TAG, "error");
        }

        @Override
        public void onCancel() {
            Log.d(LOG_TAG, "cancel");
        }
    }

    /**
     * An empty or null id is not stored, but the settings window callback still runs when one is
     * registered.
     */
    private void setFacebookIdToProfile(String idFromFacebook) {

        if (!TextUtils.isEmpty(idFromFacebook)) {
            VPHOContactManager.getInstance().setOwnerFacebookId(idFromFacebook);
        } else {
            Log.d(LOG_TAG, "Failed to set facebook id to profile");
        }
        // CALL BACK
        if (NativeLib.sSettingWindow != null) {
            NativeLib.sSettingWindow.onCallBack();
        }
    }

}
