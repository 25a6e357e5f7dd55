package com.altetia.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.altetia.R;
import com.altetia.bean.Contact;

import java.io.File;

/**
 * A collection of helper methods for sharing content.
 */
public class SharingUtil {

    /** Enum for share type */
    public static final int AUDIO = 1;
    public static final int VIDEO = 2;
    public static final int IMAGE = 3;
    public static final int TEXT = 4;

    /**
     * Shares the given file through a chooser.
     * 
     * @param context a context
     * @param sharingVname recipients of the shared file, may be null
     * @param title chooser title
     * @param subject shared object subject
     * @param text shared object text
     * @param path path of the file to share
     * @param fileMimeType mime type of the file to share
     */

    public static void shareFile(Context context, String[] sharingVname, String title, String subject, String text,
            String path, String fileMimeType) {
        
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType(fileMimeType);
        if (sharingVname != null) {
            Log.d("SharingUtils", "SharingVname:" + sharingVname[0]);
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, sharingVname);
        }
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        context.startActivity(Intent.createChooser(sharingIntent, title));

    }

    public static void doFileForward(String fullFileName, Contact dest, Context context, Resources rc) {

        String label = rc.getString(R.string.chat_file_forward_title);
        String subject = rc.getString(R.string.chat_file_forward_subject);
        subject = String.format(subject, dest.getFullName());
        String body = rc.getString(R.string.chat_file_forward_message);
        body = String.format(body, dest.getFullName());
        String[] destList = new String[] {
            dest.getVname()
        };

        String mimeType = VPHOUtil.getMimeByFileName(fullFileName);

        try {
            SharingUtil.shareFile(context, destList, label, subject, body, fullFileName, mimeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
