// Stand-in for the copy of the old Facebook Android SDK (com.altetia.facebook.Facebook) and the Graph API
// behind it. Nothing goes to Facebook: authorize signs in as the stand-in user kept in
// stubs/data/facebook-user.json (read from the working directory), answering once it has returned, as the sign-in
// screen does, and request answers the graph paths "me" and "me/friends" from that file as JSON text.
package com.altetia.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Facebook {
    private static final String DATA_FILE = "stubs/data/facebook-user.json";
    private String accessToken = null;
    private long accessExpires = 0;

    public Facebook(String appId) {
    }

    /**
     * Signs in as the stand-in user; as the SDK's sign-in screen does, it answers the listener later, on the main
     * thread, after authorize has returned.
     */
    public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    setAccessToken(readData().getString("access_token"));
                } catch (Exception e) {
                    listener.onError(new DialogError());
                    return;
                }
                // the stand-in session never expires (0), as with the offline_access permission
                setAccessExpires(0);
                Bundle values = new Bundle();
                values.putString("access_token", accessToken);
                values.putString("expires_in", "0");
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Answers a graph path with its JSON text; a path the data file does not hold throws JSONException.
     */
    public String request(String graphPath) throws IOException, JSONException {
        return readData().getJSONObject(graphPath).toString();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    private static JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), "UTF-8"));
    }

    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
