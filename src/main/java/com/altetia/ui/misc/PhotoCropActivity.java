/*
 * Lets the user take or pick an image, runs it through the device's crop activity, and stores the
 * result as the owner's profile picture or as the chat background path. onCreate reads
 * EXTRA_CROP_TYPE (0 camera profile, 1 picked profile, 2 camera background, 3 picked background)
 * and starts the first activity. onActivityResult switches on the request code and either chains
 * into doCropImage, which starts the crop, or saves the final result and finishes. The static
 * mImageUri carries the target file across these steps, and every finish() call is preceded by
 * resetting it to null.
 */
package com.altetia.ui.misc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.altetia.constant.VPHOConstant;
import com.altetia.manager.VPHOConfigManager;
import com.altetia.manager.VPHOContactManager;
import com.altetia.util.BitmapUtil;
import com.altetia.util.DeviceCompatibility;
import com.altetia.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoCropActivity extends Activity {

    private static final String LOG_TAG = "VPHO:Crop";
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so they must
     * stay distinct, and getProfileImageName uses PICK_FILE_PHOTO_PROFILE to choose its name
     * format.
     */
    private static final int PICK_FILE_PHOTO_PROFILE = 901;
    private static final int PICK_FILE_PHOTO_BACKGROUND = 980;
    private static final int PICK_FILE_EXIST_PROFILE = 904;
    private static final int PICK_FILE_EXIST_BACKGROUND = 981;
    private static final int CROP_IMAGE_PROFILE = 905;
    private static final int CROP_IMAGE_BACKGROUND = 909;
    /**
     * Static, so it outlives a recreated instance of this activity. While it is non-null, onCreate
     * starts nothing and only waits for the pending result, as a recreated instance also does.
     */
    public static Uri mImageUri = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate() mImageuri" + (mImageUri != null ? mImageUri.getPath() : ""));
        
        // A missing extra leaves crop_type at 0, which means a new camera profile photo.
        int crop_type = 0;

        // Parse extras
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            crop_type = extras.getInt("EXTRA_CROP_TYPE", 0);
            extras.remove("EXTRA_CROP_TYPE");
        }
        // A non-null savedInstanceState also marks a recreated instance, so no second activity is
        // launched. Values outside 0–3 match no case, so nothing starts and the activity does not
        // finish by itself.
        if (mImageUri == null && savedInstanceState == null) {
            switch (crop_type) {
                case 0:
                    // Capture a new profile photo with the camera
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full-size photo to this file through EXTRA_OUTPUT; the
                    // CROP_IMAGE_PROFILE result later deletes it once the cropped bitmap is taken.
                    mImageUri = Uri.fromFile(new File(VPHOConstant.VPHOHomeDir + "/" + "VPHOFiles" + "/" + getProfileImageName(PICK_FILE_PHOTO_PROFILE)));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    try {
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, PICK_FILE_PHOTO_PROFILE);
                    } catch (final ActivityNotFoundException e) {
                        e.printStackTrace();
                        mImageUri = null;
                        finish();
                    }
                    break;
                case 1:
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    // No output URI is given here, so the picked image's URI comes back only
                    // through data.getData() in onActivityResult.
                    startActivityForResult(intent, PICK_FILE_EXIST_PROFILE);
                    break;
                case 2:
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Background names use the date only, so two captures on the same day map to
                    // the same file.
                    mImageUri = Uri.fromFile(new File(VPHOConstant.VPHOHomeDir + "/" + "VPHOChatBackground" + "/" + getProfileImageName(PICK_FILE_PHOTO_BACKGROUND)));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    Log.d(LOG_TAG, "java background name:" + mImageUri.getPath());
                    try {
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, PICK_FILE_PHOTO_BACKGROUND);
                    } catch (final ActivityNotFoundException e) {
                        e.printStackTrace();
                        mImageUri = null;
                        finish();
                    }
                    break;
                case 3:
                    // Deleting first means the file exists after the result only if the picker
                    // wrote the crop output to it; the PICK_FILE_EXIST_BACKGROUND branch relies on
                    // that test.
                    File imFileToSave = new File(VPHOConstant.VPHOHomeDir + "/" + "VPHOChatBackground" + "/" + getProfileImageName(PICK_FILE_EXIST_BACKGROUND));

                    // Delete before replacing
                    if (imFileToSave.exists()) {
                        imFileToSave.delete();
                    }

                    mImageUri = Uri.fromFile(imFileToSave);

                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    
                    // The requested output matches the display in pixels, and the aspect ratio
                    // uses the same numbers; for a 1080 by 1920 display, both pairs are 1080 and
                    // 1920.
                    intent.putExtra("outputX", DeviceCompatibility.getDisplay(this).getWidth());
                    intent.putExtra("outputY", DeviceCompatibility.getDisplay(this).getHeight());
                    intent.putExtra("aspectX", DeviceCompatibility.getDisplay(this).getWidth());
                    intent.putExtra("aspectY", DeviceCompatibility.getDisplay(this).getHeight());
                    intent.putExtra("scaleUpIfNeeded", true);
                    intent.putExtra("crop", "true");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                    startActivityForResult(intent, PICK_FILE_EXIST_BACKGROUND);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.d(LOG_TAG, "PhotoCrop onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        
        // Any result other than RESULT_OK, including a cancel, ends the whole flow, not just the
        // current step.
        if(resultCode != RESULT_OK){
            // RESET IMAGE uri
            mImageUri = null;
            finish();
        } else {
            switch (requestCode) {
                case PICK_FILE_PHOTO_PROFILE:
                    doCropImage(mImageUri, CROP_IMAGE_PROFILE);
                    break;

                case PICK_FILE_EXIST_PROFILE:
                    // Only this case reads the picked image from the result intent; the camera
                    // cases use mImageUri because they set EXTRA_OUTPUT.
                    Uri fileImageUri = data.getData();
                    doCropImage(fileImageUri, CROP_IMAGE_PROFILE);
                    break;

                case PICK_FILE_PHOTO_BACKGROUND:
                    doCropImage(mImageUri, CROP_IMAGE_BACKGROUND);
                    break;

                case CROP_IMAGE_PROFILE:
                    // doCropImage asked for return-data, so the 300 by 300 crop arrives as a
                    // Bitmap under the "data" extra.
                    final Bundle extraProfile = data.getExtras();
                    if (extraProfile != null) {
                        final Bitmap photo = extraProfile.getParcelable("data");
                        VPHOContactManager.getInstance().setOwnerPicture(photo);
                    }

                    // Delete original profile image
                    if (mImageUri != null) {
                        // For a picked profile image mImageUri is null, so only a camera capture
                        // file is removed here.
                        File f = new File(mImageUri.getPath());
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                    break;

                case PICK_FILE_EXIST_BACKGROUND:
                    // Without chat background support the picked file still goes through the crop
                    // step. Otherwise its path is stored as it is, or, when the picker ignored the
                    // crop extras and wrote nothing there, the path of the image it returned.
                    if (!DeviceCompatibility.isSupportChatBackground()) {
                        doCropImage(mImageUri, CROP_IMAGE_BACKGROUND);
                    } else if (new File(mImageUri.getPath()).exists() || data == null || data.getData() == null) {
                        saveChatBackground(mImageUri.getPath());
                    } else {
                        saveChatBackground(BitmapUtil.getFileNameFromUri(this, data.getData()));
                    }
                    break;

                case CROP_IMAGE_BACKGROUND:
                    // The crop may report the written file as an "output" URI string; otherwise
                    // the path of the crop's own input file is stored.
                    final Bundle extrasBackground = data == null ? null : data.getExtras();
                    if (extrasBackground == null || extrasBackground.getString("output") == null) {
                        File f = new File(mImageUri.getPath());
                        if (f.exists()) {
                            Log.d(LOG_TAG, "Backgroun NOT FROM EXTRA");
                        }
                        saveChatBackground(f.getPath());
                    } else {
                        Log.d(LOG_TAG, "Background FROM EXTRA " + extrasBackground.getString("output"));
                        saveChatBackground(BitmapUtil.getFileNameFromUri(this, Uri.parse(extrasBackground.getString("output"))));
                    }
                    break;
            }
            // Only these request codes are final steps; the others have already started the crop
            // and must keep the activity alive for its result.
            if (requestCode == CROP_IMAGE_PROFILE || requestCode == CROP_IMAGE_BACKGROUND || requestCode == PICK_FILE_EXIST_BACKGROUND) {
                // Without chat background support, PICK_FILE_EXIST_BACKGROUND has just started a
                // crop, so the activity stays and mImageUri keeps the target for
                // CROP_IMAGE_BACKGROUND.
                if(!DeviceCompatibility.isSupportChatBackground() && requestCode == PICK_FILE_EXIST_BACKGROUND){
                    Log.d(LOG_TAG, "Canceling finish()");
                }else{
                    // RESET IMAGE uri
                    mImageUri = null;
                    finish();
                }
            }
        }
    }
    
    /**
     * Starts the system crop activity for the given image
     * 
     * @param data
     */
    private void doCropImage(final Uri data, final int cropType) {
        // If nothing on the device handles this action, no crop is started and this activity
        // finishes.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        // The first matching activity is targeted explicitly through its ComponentName below.
        final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        final int size = list.size();
        if (size == 0) {
            mImageUri = null;
            finish();
            return;
        } else {
            if (cropType == CROP_IMAGE_PROFILE) {
                intent.setData(data);
                // The profile crop is a 300 by 300 square with a 1:1 aspect, returned as a bitmap
                // rather than written to a file.
                intent.putExtra("outputX", 300);
                intent.putExtra("outputY", 300);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale", true);
                intent.putExtra("return-data", true);

                final Intent i = new Intent(intent);
                final ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, CROP_IMAGE_PROFILE);
            } else if (cropType == CROP_IMAGE_BACKGROUND) {
                intent.setData(data);
                
                // Any earlier background.jpg in the background folder is removed before a new
                // background crop starts.
                String previewPath = VPHOConstant.VPHOHomeDir + "/" + "VPHOChatBackground" + "/" + "background.jpg";
                File previewFile = new File(previewPath);
                // Delete old background if exist
                if (previewFile.exists()) {
                    previewFile.delete();
                }
                
                Uri.fromFile(previewFile);
                
                intent.putExtra("outputX", DeviceCompatibility.getDisplay(this).getWidth());
                intent.putExtra("outputY", DeviceCompatibility.getDisplay(this).getHeight());
                // The aspect is fixed at 2:3 while the requested output size follows the display.
                intent.putExtra("aspectX", 2);
                intent.putExtra("aspectY", 3);
                intent.putExtra("crop", "true");

                // The crop writes back over its input URI; both callers pass mImageUri, which is
                // the path CROP_IMAGE_BACKGROUND stores when no "output" extra comes back.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, data);

                final Intent i = new Intent(intent);
                final ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, CROP_IMAGE_BACKGROUND);
            }
        }
    }

    /**
     * Save Chat Background picture path
     *
     * @param imagePath
     */
    private void saveChatBackground(final String imagePath) {
        // The background is stored as a file path string under PREF_CHAT_BACKGROUND, not as image
        // data.
        VPHOConfigManager.setConfigString(getApplicationContext(), "PREF_CHAT_BACKGROUND", imagePath);
    }

    /**
     * Save Chat Background bitmap picture
     * 
     * @param bitmap
     */
    private void saveChatBackground(final Bitmap bitmap) {
        // The bitmap is written to a timestamped JPEG, and its path is stored only if
        // saveBitmapToFile reports success.
        boolean flg;
        // kk gives hours 1–24, so midnight is written as 24 rather than 00.
        SimpleDateFormat sdf_today = new SimpleDateFormat("yyyyMMddkkmmss");
        String image_date = sdf_today.format(new Date());

        String path = VPHOConstant.VPHOHomeDir + "/" + "VPHOChatBackground" + "/" + "background_"
                + image_date + ".jpeg";
        flg = BitmapUtil.saveBitmapToFile(bitmap, path);
        if (flg) {
            saveChatBackground(path);
        }
    }

    /**
     * Builds a dated file name for a profile photo or a chat background
     * 
     * @param type
     * @return the image file name
     */
    private String getProfileImageName(final int type) {
        // Profile photos get a second-resolution timestamp with the owner's name as prefix; every
        // other type gets the "chatbackground" prefix and the date only.
        SimpleDateFormat dateTodayfmt = type == PICK_FILE_PHOTO_PROFILE?new SimpleDateFormat("yyyyMMddkkmmss"):new SimpleDateFormat("yyyyMMdd");
        String todayStr = dateTodayfmt.format(new Date());

        final String profileImageName = (type == PICK_FILE_PHOTO_PROFILE ? VPHOContactManager.getInstance()
                .getOwnerVName() : "chatbackground") + "_" + todayStr + ".jpeg";

        return profileImageName;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
