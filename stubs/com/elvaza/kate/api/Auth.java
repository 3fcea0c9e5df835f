// Stand-in for the VK client's Auth (the client is not served by any registry): the sign-in page's
// address, and the token and user id read from the redirect that ends the sign-in. The sign-in
// host is the system property vk.authBaseURL, else VK's.
package com.elvaza.kate.api;

import java.net.URLEncoder;

public class Auth {
    public static final String redirect_url = "https://oauth.vk.com/blank.html";

    public static String getSettings() {
        return "wall,photos";
    }

    public static String getUrl(String api_id, String settings) {
        return System.getProperty("vk.authBaseURL", "https://oauth.vk.com/") + "authorize?client_id=" + api_id
                + "&scope=" + settings + "&redirect_uri=" + URLEncoder.encode(redirect_url)
                + "&display=touch&response_type=token";
    }

    /** The access token and the user id from the redirect's fragment. */
    public static String[] parseRedirectUrl(String url) throws Exception {
        String token = null;
        String user = null;
        for (String pair : url.substring(url.indexOf('#') + 1).split("&")) {
            if (pair.startsWith("access_token=")) token = pair.substring(13);
            if (pair.startsWith("user_id=")) user = pair.substring(8);
        }
        if (token == null || user == null) throw new Exception("Failed to parse redirect url " + url);
        return new String[] {token, user};
    }
}
