/*
 * Posts tweets, with or without an image, through twitter4j once the user has signed in through an
 * OAuth web view. The constructor restores a saved token pair from private preferences and marks
 * the client signed in if both parts exist. Otherwise authenticate shows the OAuth dialog, and the
 * view closes it by calling back onSuccess or onFailure. Sharing first cuts text over 140
 * characters into pieces with splitMessage, then posts them in an AsyncTask and shows the result
 * as a toast on the UI thread.
 */
package ua.a5.socialapi.api;

import static ua.a5.socialapi.constants.SocialApiConst.API_PREFS;
import static ua.a5.socialapi.constants.SocialApiConst.SOCIAL_API_DEDUG_TAG;
import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.ILLEGAL_ARGUMENT_ERROR_TEMPLATE;
import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.NULL_POINTER_ERROR_TEMPLATE;
import static ua.a5.socialapi.constants.SocialApiConst.Prefs.TWITTER_TOKEN;
import static ua.a5.socialapi.constants.SocialApiConst.Prefs.TWITTER_TOKEN_SECRET;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.devsmart.android.StringUtils;
import com.example.cocialapi.R;
import com.neovisionaries.android.twitter.TwitterOAuthView;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

import ua.a5.socialapi.utils.Util;
import ua.a5.socialapi.utils.exceptions.AuthenticateException;

public final class TwitterAPI extends SocialAPI implements TwitterOAuthView.Listener {
    /**
     * Characters at which splitMessage prefers to cut a long message.
     */
    private static final Set<Character> SPACE_CHARS = new HashSet<Character>();

    static {
        SPACE_CHARS.add(' ');
        SPACE_CHARS.add('\t');
        SPACE_CHARS.add('\r');
        SPACE_CHARS.add('\n');
    }

    /**
     * Upper length of each posted piece of text.
     */
    private static final int MAX_TWEET_LENGTH = 140;

    private String consumerKey = null;
    private String consumerSecret = null;
    private String callbackUrl = null;

    private AccessToken accessToken;
    /**
     * Set only when a token pair is loaded or received; no method here sets it back to false.
     */
    private boolean isAuth = false;

    /**
     * The dialog and the pending action live only between authenticate and the OAuth callback;
     * onSuccess runs the action once and clears it.
     */
    private Dialog authDialog;
    private SocialAPI.PostAuthAction action = null;
    private Activity activity;

    public TwitterAPI(Activity activity, String consumerKey, String consumerSecret, String callbackUrl) {
        if (activity == null) {
            throw new NullPointerException(String.format(NULL_POINTER_ERROR_TEMPLATE, "activity"));
        }

        // callbackUrl is stored unchecked and passed straight to the OAuth view.
        if (StringUtils.isEmptyString(consumerKey)) {
            throw new IllegalArgumentException(String.format(ILLEGAL_ARGUMENT_ERROR_TEMPLATE, "consumerKey"));
        }

        if (StringUtils.isEmptyString(consumerSecret)) {
            throw new IllegalArgumentException(String.format(ILLEGAL_ARGUMENT_ERROR_TEMPLATE, "consumerSecret"));
        }

        this.activity = activity;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.callbackUrl = callbackUrl;

        tryLoadAccessToken();
    }

    private void tryLoadAccessToken() {
        SharedPreferences preferences = activity.getSharedPreferences(API_PREFS, Context.MODE_PRIVATE);

        String token = preferences.getString(TWITTER_TOKEN, null);
        String tokenSecret = preferences.getString(TWITTER_TOKEN_SECRET, null);

        // Both token and secret must be stored; a half-saved pair leaves the client signed out.
        if (token != null && tokenSecret != null) {
            accessToken = new AccessToken(token, tokenSecret);
            isAuth = true;
        }
    }

    @Override
    public boolean isAuth() {
        return isAuth;
    }

    @Override
    public void authenticate(PostAuthAction action) {
        // When already signed in, nothing happens and action is not run.
        if (!isAuth()) {
            this.action = action;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            View view = LayoutInflater.from(activity).inflate(R.layout.twitter_auth_dialog, null);

            TwitterOAuthView twitterOAuthView = (TwitterOAuthView) view.findViewById(R.id.twitter_o_auth_view);

            alertBuilder.setView(view);
            authDialog = alertBuilder.create();
            authDialog.show();

            // The view is started after the dialog is shown, and it reports back to this object
            // through onSuccess or onFailure.
            twitterOAuthView.start(consumerKey, consumerSecret, callbackUrl, false, this);
        }
    }

    @Override
    public void onSuccess(TwitterOAuthView twitterOAuthView, AccessToken accessToken) {
        authDialog.dismiss();
        authDialog = null;

        this.accessToken = accessToken;
        isAuth = true;

        // save access token in preferences
        SharedPreferences preferences = activity.getSharedPreferences(API_PREFS, Context.MODE_PRIVATE);
        // Saving the pair lets tryLoadAccessToken restore the sign-in on the next construction.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TWITTER_TOKEN, accessToken.getToken());
        editor.putString(TWITTER_TOKEN_SECRET, accessToken.getTokenSecret());
        editor.commit();

        if (action != null) {
            action.doAction();
        }
        action = null;

    }

    @Override
    public void onFailure(TwitterOAuthView twitterOAuthView, TwitterOAuthView.Result result) {
        authDialog.dismiss();
        authDialog = null;
        // Failure leaves the client signed out and does not run the pending action.
        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
    }

    @Override
    public void shareMessage(String message) {
        if (!isAuth()) {
            throw new AuthenticateException();
        }

        // message must be non-null and blank text posts nothing; text of up to 140 characters goes
        // out as a single tweet.
        String s = message.trim();
        if (!s.equals("")) {
            final String[] messageParts = s.length() <= MAX_TWEET_LENGTH ? new String[] { s } : splitMessage(s);

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // Built on the worker thread from the consumer pair and the stored user token;
                    // a failure on any piece stops the loop, so earlier pieces stay posted and the
                    // result is fail.
                    ConfigurationBuilder config = new ConfigurationBuilder();
                    config.setOAuthConsumerKey(consumerKey);
                    config.setOAuthConsumerSecret(consumerSecret);
                    TwitterFactory factory = new TwitterFactory(config.build());
                    Twitter twitter = factory.getInstance(accessToken);
                    String s = "";
                    try {
                        for (String messagePart : messageParts) {
                            twitter.updateStatus(messagePart);
                        }
                        s = "success";
                    } catch (TwitterException e) {
                        Log.d(SOCIAL_API_DEDUG_TAG, e.getMessage());
                        s = "fail";
                    }

                    return s;
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result.equals("success")) {
                        Toast.makeText(activity, R.string.share_success, Toast.LENGTH_LONG).show();
                    }
                    if (result.equals("fail")) {
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void shareImageAndMessage(String message, Bitmap image) {
        if (!isAuth()) {
            throw new AuthenticateException();
        }

        // Unlike shareMessage, blank text is not skipped: the image is still posted, with an empty
        // caption.
        final String s = message.trim();

        final File imageFile = Util.writeBitmapToFile(image, activity);

        final String[] messageParts = s.length() <= MAX_TWEET_LENGTH ? new String[] { s } : splitMessage(s);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                ConfigurationBuilder config = new ConfigurationBuilder();
                config.setOAuthConsumerKey(consumerKey);
                config.setOAuthConsumerSecret(consumerSecret);
                TwitterFactory factory = new TwitterFactory(config.build());
                Twitter twitter = factory.getInstance(accessToken);

                String s = "";
                try {
                    // Every piece but the last in array order goes out as plain text, and the last
                    // one carries the image; since splitMessage returns pieces in reverse, that is
                    // the opening piece of the text.
                    for (int i = 0; i < messageParts.length - 1; i++) {
                        twitter.updateStatus(messageParts[i]);
                    }
                    String lastMessagePart = messageParts.length == 0 ? "" : messageParts[messageParts.length - 1];

                    StatusUpdate statusUpdate = new StatusUpdate(lastMessagePart);
                    statusUpdate.setMedia(imageFile);
                    twitter.updateStatus(statusUpdate);
                    s = "success";
                } catch (TwitterException e) {
                    Log.d(SOCIAL_API_DEDUG_TAG, e.getMessage());
                    s = "fail";
                }

                return s;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("success")) {
                    Toast.makeText(activity, R.string.share_success, Toast.LENGTH_LONG).show();
                }
                if (result.equals("fail")) {
                    Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                }

                // The temporary image file is removed after a success or a TwitterException.
                imageFile.delete();
            }
        }.execute();
    }

    /**
     * Cuts after the last whitespace within the first 140 characters, or hard at 140 when there is
     * none, and keeps that whitespace at the end of the piece; the rest is not trimmed again.
     * Pieces are pushed to the front, so the array is in reverse text order. For 300 characters
     * with no whitespace, the cuts give 140, then 140, leaving 20, and the array is [20-char tail,
     * middle 140, first 140].
     */
    private String[] splitMessage(String message) {
        String s = message.trim();

        LinkedList<String> messageParts = new LinkedList<String>();
        int position;
        while (s.length() > MAX_TWEET_LENGTH) {
            for (position = MAX_TWEET_LENGTH - 1; position >= 0 && !SPACE_CHARS.contains(s.charAt(position)); position--);
            if (position < 0) position = MAX_TWEET_LENGTH - 1;
            messageParts.addFirst(s.substring(0, position + 1));
            s = s.substring(position + 1);
        }
        messageParts.addFirst(s);

        return messageParts.toArray(new String[messageParts.size()]);
    }
}
