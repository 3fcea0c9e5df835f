/*
 * Common contract for share targets: report login state, log in with an optional follow-up action,
 * and share text or an image with text.
 */
package ua.a5.socialapi.api;

import android.graphics.Bitmap;

public abstract class SocialAPI {
    public abstract boolean isAuth();
    public abstract void authenticate(PostAuthAction action);
    public abstract void shareMessage(String message);
    public abstract void shareImageAndMessage(String message, Bitmap image);


    public static interface PostAuthAction {
        public void doAction();
    }
}
