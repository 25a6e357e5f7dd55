/*
 * Builds ACTION_SEND intents typed as message/rfc822 and starts each one through a chooser titled
 * by the caller, so the user picks the mail app. The attachment variant adds a file URI as
 * EXTRA_STREAM. The tell-a-friend helper fills the subject and body from string resources and
 * leaves the recipients for the user.
 */
package com.altetia.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.altetia.R;

import java.io.File;

/**
 * E-mail helpers: each builds an e-mail intent and starts it through a chooser.
 */
public class EMailUtil {

    public static void sendEmail(Context context, String[] recipients, String title, String subject, String body) {
        context.startActivity(Intent.createChooser(buildEmail(recipients, subject, body), title));
    }

    /**
     * As above, with the file at attachmentPath attached.
     */
    public static void sendEmail(Context context, String[] recipients, String title, String subject, String body,
            String attachmentPath) {
        Intent email = buildEmail(recipients, subject, body);
        email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
        context.startActivity(Intent.createChooser(email, title));
    }

    public static void doTellFriendByEMail(Resources rc, String myFullName, Context context) {
        String label = rc.getString(R.string.tellfriend_title);
        String subject = rc.getString(R.string.tellfriend_subject);
        String body = rc.getString(R.string.tellfriend_message);
        // The tellfriend_message resource is used as a format string, with myFullName as its only
        // argument.
        body = String.format(body, myFullName);

        // Null recipients make buildEmail skip EXTRA_EMAIL, so the mail app opens with no
        // addressee filled in.
        EMailUtil.sendEmail(context, null, label, subject, body);
    }

    /**
     * Recipients may be null: the user then picks them in the mail app.
     */
    private static Intent buildEmail(String[] recipients, String subject, String body) {
        Intent email = new Intent(Intent.ACTION_SEND);

        // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
        email.setType("message/rfc822");
        if (recipients != null) {
            email.putExtra(Intent.EXTRA_EMAIL, recipients);
        }
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        return email;
    }
}
