/*
 * Hosts the profile screens as child activities and routes navigation and photo picking to a
 * single recorded instance. The first instance created stores itself in sMySelf, so the static
 * methods act on it and do nothing when none is recorded. Its onDestroy clears that record only if
 * it is the recorded instance. On create it starts ProfileActivity as the first child. Camera and
 * gallery picks are started from here, and onActivityResult passes the chosen file path to the
 * registered OnFileSelectListener.
 */
package com.altetia.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.altetia.ui.misc.ActivityPack;
import com.altetia.util.BitmapUtil;
import com.altetia.util.Log;

import java.io.File;

public class ProfilePack extends ActivityPack {

    /**
     * Labels that name child screens in the startChildActivity and backToActivity calls.
     */
    public class Actions{
    	public static final String SHOW_PROFILE_ACTIVITY = "SHOW_PROFILE_ACTIVITY";
    	public static final String SHOW_PROFILE_FULL_ACTIVITY = "SHOW_PROFILE_FULL_ACTIVITY";
    	public static final String SHOW_PROFILE_CHANGE_NAME = "SHOW_PROFILE_CHANGE_NAME";
    	public static final String SHOW_PREFERENCES = "SHOW_PREFERENCES";
    	public static final String SHOW_CHOOSECONTACT = "SHOW_CHOOSECONTACT";
    	public static final String SHOW_CHOOSEBLACKLIST = "SHOW_CHOOSEBLACKLIST";
    	public static final String SHOW_PRICE = "SHOW_CALL_PRICE";
      public static final String SHOW_BLOCKLIST = "SHOW_BLOCKLIST";
      public static final String SHOW_CALLFORWARD = "SHOW_CALLFORWARD";
      public static final String SHOW_HELP_ACTIVITY = "SHOW_HELP_ACTIVITY";

      public static final String SHOW_ABOUT = "SHOW_ABOUT";
      public static final String SHOW_CREDIT = "SHOW_CREDIT";
      public static final String SHOW_CHAT_BACKUP = "SHOW_CHAT_BACKUP";
      public static final String SHOW_CHANGE_ADDRESS = "SHOW_CHANGE_ADDRESS";

      public static final String SHOW_SETTINGS = "SHOW_SETTINGS";
    }

    private static final String LOG_TAG = "VPHO:ProfilePack";

    private static final String DEFAULT_LABLE = "ProfileAccount";

    private static final Class<?> DEFAULT_CLASS = ProfileActivity.class;

    // Request codes for photo capture and gallery selection
    private static final int PHOTO_SELECTION = 901;
    private static final int SELECT_FROM_GALLERY = 904;

    /**
     * Set by the first onCreate and cleared by clearStaticMembers. Every static helper checks it
     * for null before using it.
     */
    private static ProfilePack sMySelf = null;

    /**
     * The string form of the recorded instance, which onDestroy uses to tell whether the closing
     * instance is the recorded one.
     */
    private static String sMySelfName = "";

    private OnFileSelectListener onFileSelectListener = null;
    /**
     * The path the camera was told to write to, or empty. onActivityResult reads it back when a
     * capture result arrives.
     */
    protected String fileNameCamera = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A later instance does not replace the recorded one, but it still starts its own first
        // child below.
        if (sMySelf == null) {
            sMySelf = this;
            sMySelfName = "" + sMySelf;
        }

        Intent intent = new Intent(this, DEFAULT_CLASS);
        startChildActivity(Actions.SHOW_PROFILE_ACTIVITY, intent);
    }

    private static ProfilePack getMe() {
        // Returns the recorded instance, or null when none is recorded.
        return sMySelf;
    }

    public static void changeActivity(String lable, Intent activity) {
        if (getMe() != null)
            getMe().startChildActivity(lable, activity);
    }

    /**
     * When nextAfterDefault is set, the default screen is brought up first and the requested
     * screen is started after it.
     */
    public static void changeActivity(String lable, Intent activity,
            boolean nextAfterDefault) {
        if(nextAfterDefault)
            startDefaultActivity();

        if (getMe() != null)
            getMe().startChildActivity(lable, activity);
    }

    public static void backToPreviousActivity(String lable){
        if (getMe() != null)
            getMe().backToActivity(lable);
    }

    /**
     * Makes three tries in order, each used only when the one before returns false:
     * setFirstActivity, then starting the default screen at the first position, then starting it
     * as a normal child.
     */
    public static void startDefaultActivity() {
        if (getMe() == null)
            return;
        if (!getMe().setFirstActivity()) {
            if (!getMe().startChildActivityAtFirst(DEFAULT_LABLE,
                    new Intent(getMe(), DEFAULT_CLASS)))
                getMe().startChildActivity(DEFAULT_LABLE,
                        new Intent(getMe(), DEFAULT_CLASS));
        }
    }

    public static void clearStaticMembers() {
        if (sMySelf != null)
            sMySelf = null;
    }

    public static void selectPhotoFile() {
        Log.i(LOG_TAG, "System.gc()");
        // Asks for a garbage collection before the camera is started.
        System.gc();
        if (sMySelf != null)
            sMySelf.selectPhoto();
    }

    public static void selectPhotoFile(String fileName) {
        if (sMySelf != null)
            sMySelf.selectPhoto(fileName);
    }

    public static void selectExistFile() {
        if (sMySelf != null)
            sMySelf.selectFile();
    }

    protected void selectPhoto() {
        // Perform open-photo action to get a photo file name.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When BitmapUtil.hasImageCaptureBug is true, any old temp file is deleted and its path is
        // passed as EXTRA_OUTPUT, so the camera writes to a known file. Otherwise the path is
        // cleared and only the result intent is used.
        if (BitmapUtil.hasImageCaptureBug()) {
            File f = new File(BitmapUtil.getTempFileName());
            if (f.exists())
                f.delete();
            fileNameCamera = f.getAbsolutePath();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        }
        else
            fileNameCamera = "";
        startActivityForResult(intent, PHOTO_SELECTION);
    }

    protected void selectPhoto(String fileName) {
        // Start photo capture Intent
        fileNameCamera = fileName;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, PHOTO_SELECTION);
    }

    protected void selectFile() {

        Intent pickIntent = new Intent(Intent.ACTION_PICK);

        pickIntent.setType("image/*");

        startActivityForResult(pickIntent, SELECT_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onACtivityresult");
        String filePath = null;
        switch (requestCode) {
            case PHOTO_SELECTION:
                // Only RESULT_OK reaches the listener. A null path is logged but still passed on,
                // so listeners must handle null, and the request code tells 901 for camera from
                // 904 for gallery.
                if (resultCode == Activity.RESULT_OK) {
                    filePath = BitmapUtil.getFileNameFromCamera(this, data,
                            fileNameCamera);
                    if (filePath == null)
                        Log.w(LOG_TAG,
                                "Selection photo file: filePath = null.");

                    Log.i(LOG_TAG, "File photo name: " + filePath);
                    if (onFileSelectListener != null)
                        onFileSelectListener.onSelect(requestCode, filePath);
                } else
                    Log.w(LOG_TAG, "Selection photo file canceled.");
                break;

            case SELECT_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    filePath = BitmapUtil.getFileNameFromGallery(this, data);
                    if (filePath == null)
                        Log.w(LOG_TAG,
                                "Selection existing file: filePath = null.");

                    Log.i(LOG_TAG, "File exist name: " + filePath);
                    if (onFileSelectListener != null)
                        onFileSelectListener.onSelect(requestCode, filePath);
                } else
                    Log.w(LOG_TAG, "Selection existing file canceled.");
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares string forms, so only the recorded instance clears sMySelf, and a second
        // instance that closes leaves it in place.
        if (sMySelfName.equals("" + this))
            clearStaticMembers();
    }

    public OnFileSelectListener getOnFileSelectListener() {
        return onFileSelectListener;
    }

    public void setOnFileSelectListener(
            OnFileSelectListener onFileSelectListener) {
        this.onFileSelectListener = onFileSelectListener;
    }
}
