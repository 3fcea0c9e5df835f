/*
 * Shares text or an image through whatever app handles a send intent, picked by the user from a
 * chooser titled e-mail. No login is involved, so isAuth always reports true and authenticate does
 * nothing. A failure to start the chooser is only logged.
 */
package ua.a5.socialapi.api;

import static ua.a5.socialapi.constants.SocialApiConst.SOCIAL_API_DEDUG_TAG;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import ua.a5.socialapi.utils.Util;

public final class EmailAPI extends SocialAPI {
    private static final String MESSAGE_RFC822 = "message/rfc822";
    private static final String MESSAGE_PARTIAL = "message/partial";

    private final Activity activity;

    public EmailAPI(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isAuth() {
        return true;
    }

    @Override
    public void authenticate(PostAuthAction action) {
        // Do nothing
    }

    @Override
    public void shareMessage(String message) {
        // message must be non-null; text that is blank after trimming sends nothing and opens no
        // chooser.
        String s = message.trim();
        if (!s.equals("")) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType(MESSAGE_PARTIAL);
            if (s != null && !s.equals("")) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, s);
            }
            try {
                activity.startActivity(Intent.createChooser(emailIntent,
                        "e-mail"));
            } catch (Exception e) {
                Log.e(SOCIAL_API_DEDUG_TAG, e.getMessage());
            }
        }
    }

    @Override
    public void shareImageAndMessage(String message, Bitmap image) {
        if (message != null) {
            message = message.trim();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType(MESSAGE_RFC822);
        if (message != null && !message.equals("")) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        try {
            // The bitmap is written to a file through Util and offered by a content URI whose
            // authority is the package name plus .socialapi, so a provider under that authority
            // must serve the file; the read-grant flag lets the chosen app open it.
            File imageFile = Util.writeBitmapToFile(image, activity);
            emailIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://" + activity.getPackageName() + ".socialapi/" + imageFile.getName()));
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            activity.startActivity(Intent.createChooser(emailIntent,
                    "e-mail"));
        } catch (Exception e) {
            Log.e(SOCIAL_API_DEDUG_TAG, e.getMessage());
        }
    }
}
