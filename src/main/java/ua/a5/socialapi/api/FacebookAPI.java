/*
 * Posts text and images to the user's Facebook account through the Facebook Android SDK. The
 * constructor builds the SDK client and restores a saved token and expiry from private
 * preferences. authenticate runs the SDK login when that session is not valid, saves the new token
 * and then runs the caller's follow-up action. The sharing methods require a valid session, build
 * a parameter bundle and hand it to sendParameters, which posts it asynchronously and reports the
 * outcome with a toast on the UI thread. The hosting activity must pass its activity results to
 * authorizeCallback so the login can finish.
 */
package ua.a5.socialapi.api;

import static ua.a5.socialapi.constants.SocialApiConst.API_PREFS;
import static ua.a5.socialapi.constants.SocialApiConst.SOCIAL_API_DEDUG_TAG;
import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.ILLEGAL_ARGUMENT_ERROR_TEMPLATE;
import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.NULL_POINTER_ERROR_TEMPLATE;
import static ua.a5.socialapi.constants.SocialApiConst.Prefs.FACEBOOK_ACCESS_EXPIRES;
import static ua.a5.socialapi.constants.SocialApiConst.Prefs.FACEBOOK_ACCESS_TOKEN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.devsmart.android.StringUtils;
import com.example.cocialapi.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;

import ua.a5.socialapi.utils.exceptions.AuthenticateException;

public final class FacebookAPI extends SocialAPI {
    /**
     * Permissions requested at login: the account's email and the right to publish posts.
     */
    private static final String[] FACEBOOK_PREFS = { "email", "publish_stream" };
    private static final String PHOTOS_GRAPH_PATH = "me/photos";
    private static final String FEED_GRAPH_PATH = "me/feed";


    /**
     * SDK client whose token and expiry decide isAuth.
     */
    private Facebook facebook;

    private final Activity activity;

    public FacebookAPI(Activity activity, String appId) {
        if (activity == null) {
            throw new NullPointerException(String.format(NULL_POINTER_ERROR_TEMPLATE, "activity"));
        }

        // Both checks fail fast, so a broken setup surfaces at construction rather than on the
        // first share.
        if (StringUtils.isEmptyString(appId)) {
            throw new IllegalArgumentException(String.format(ILLEGAL_ARGUMENT_ERROR_TEMPLATE, "appId"));
        }

        this.activity = activity;
        this.facebook = new Facebook(appId);

        loadPrefsForFacebook();
    }

    private void loadPrefsForFacebook() {
        SharedPreferences preferences = activity.getSharedPreferences(API_PREFS, Context.MODE_PRIVATE);

        String access_token = preferences.getString(FACEBOOK_ACCESS_TOKEN, null);
        // With no saved expiry, the session is given one ten minutes ahead (10*60*1000 = 600000 ms
        // from now); the expiry alone supplies no token, so a session exists only when a token was
        // stored.
        long access_expires = preferences.getLong(FACEBOOK_ACCESS_EXPIRES, new Date().getTime() + 10*60*1000);
        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }
        facebook.setAccessExpires(access_expires);
    }

    @Override
    public boolean isAuth() {
        return facebook.isSessionValid();
    }

    @Override
    public void authenticate(PostAuthAction action) {
        // Does nothing when the session is already valid, and action is not run in that case, so
        // callers must check isAuth themselves.
        if (!isAuth()) {
            final PostAuthAction fAction = action;
            facebook.authorize(activity, FACEBOOK_PREFS, new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    // Persisting the token and expiry lets the next construction restore the
                    // session without a new login.
                    SharedPreferences.Editor editor = activity.getSharedPreferences(API_PREFS,
                        Context.MODE_PRIVATE).edit();
                    editor.putString(FACEBOOK_ACCESS_TOKEN, facebook.getAccessToken());
                    editor.putLong(FACEBOOK_ACCESS_EXPIRES, facebook.getAccessExpires());
                    editor.commit();

                    if (fAction != null) {
                        fAction.doAction();
                    }
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    // SDK and dialog errors show a failure toast and do not run action; cancelling
                    // only logs.
                    Log.e(SOCIAL_API_DEDUG_TAG, "FB_FACEBOOK_ERROR : " + e.getMessage());
                    Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(DialogError e) {
                    Log.e(SOCIAL_API_DEDUG_TAG, "FB_ERROR : " + e.getMessage());
                    Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancel() {
                    Log.d(SOCIAL_API_DEDUG_TAG, "FB_CANCEL");
                }
            });
        }
    }

    @Override
    public void shareMessage(String message) {
        // Throws AuthenticateException without a valid session; call authenticate first, for
        // example with a PostAuthAction that repeats the share.
        if (!isAuth()) {
            throw new AuthenticateException();
        }

        // message must be non-null; text that is blank after trimming posts nothing.
        String s = message.trim();
        if (!s.equals("")) {
            Bundle parameters = new Bundle();
            parameters.putString("message", s);
            sendParameters(FEED_GRAPH_PATH, parameters);
        }
    }

    @Override
    public void shareImageAndMessage(String message, Bitmap image) {
        if (!isAuth()) {
            throw new AuthenticateException();
        }

        if (message != null) {
            message = message.trim();
        }

        Bundle parameters = new Bundle();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The image is encoded as PNG in memory and sent as raw bytes in the picture field of a
        // photo upload; an empty or null message posts the photo without a caption.
        image.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] byteArray = bos.toByteArray();
        parameters.putByteArray("picture", byteArray);


        if (message != null && !message.equals("")) {
            parameters.putString("message", message);
        }

        sendParameters(PHOTOS_GRAPH_PATH, parameters);
    }

    private void sendParameters(String graphPath, Bundle parameters) {
        // Runs a POST to the given graph path on a background thread; the callbacks arrive off the
        // UI thread, so each toast is posted through runOnUiThread.
        AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(facebook);
        asyncFacebookRunner.request(graphPath, parameters, "POST", new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) {
                Log.d(SOCIAL_API_DEDUG_TAG, e.getMessage());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onIOException(IOException e, Object state) {
                Log.d(SOCIAL_API_DEDUG_TAG, e.getMessage());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) {
                Log.d(SOCIAL_API_DEDUG_TAG, e.getMessage());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) {
                Log.d(SOCIAL_API_DEDUG_TAG, e.getMessage());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // Any completed response counts as success; the response text is not inspected.
            @Override
            public void onComplete(String response, Object state) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.share_success, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, null);
    }

    /**
     * Hands the result of the login activity to the SDK so that a login started by authenticate
     * can complete.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        facebook.authorizeCallback(requestCode, resultCode, data);
    }
}
