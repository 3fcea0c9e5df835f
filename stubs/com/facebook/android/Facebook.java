// Stand-in for the legacy Facebook SDK's Facebook session (the SDK needs a support library that
// no registry here serves). It keeps the access token and its expiry; sign-in is a plain stand-in
// that grants a token at once, since Facebook's sign-in cannot be reached from here.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
    /** Where Graph API requests go: the system property facebook.graphBaseURL, else Facebook's. */
    public static String getGraphBaseUrl() {
        return System.getProperty("facebook.graphBaseURL", "https://graph.facebook.com/");
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }

    /** A token that has not expired; an expiry of 0 never ends. */
    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /** The stand-in sign-in: grants a token for an hour and reports it at once. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        accessToken = "stand-in-" + appId + "-" + System.currentTimeMillis();
        accessExpires = System.currentTimeMillis() + 60 * 60 * 1000;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /** The stand-in sign-in starts no activity, so no result waits here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
