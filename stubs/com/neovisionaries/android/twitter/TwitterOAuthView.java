// Stand-in for TwitterOAuthView, a WebView that runs Twitter's OAuth sign-in (not served by any
// registry, and Twitter's sign-in cannot be reached from here). The sign-in is a plain stand-in:
// start() grants an access token and reports it to the listener on the main thread.
package com.neovisionaries.android.twitter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends WebView {

    public TwitterOAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The secret and both callback arguments are ignored and no page loads, while the real view
     * runs Twitter's sign-in inside itself.
     */
    public void start(final String consumerKey, String consumerSecret, String callbackUrl,
                      boolean dummyCallbackUrl, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                long user = System.currentTimeMillis();
                listener.onSuccess(TwitterOAuthView.this,
                        new AccessToken(user + "-" + consumerKey, "stand-in-secret-" + user));
            }
        });
    }

    public enum Result {
        SUCCESS, CANCELLATION, REQUEST_TOKEN_ERROR, AUTHORIZATION_ERROR, ACCESS_TOKEN_ERROR
    }

    public interface Listener {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);

        void onFailure(TwitterOAuthView view, Result result);
    }
}
