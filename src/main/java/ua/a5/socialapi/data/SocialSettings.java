/*
 * Holds the app credentials for each network and travels to AcShare as a Serializable intent
 * extra.
 */
package ua.a5.socialapi.data;

import com.devsmart.android.StringUtils;

import java.io.Serializable;

public final class SocialSettings implements Serializable {

    public String twitterConsumerKey;
    public String twitterConsumerSecret;
    public String twitterCallbackUrl;

    public String facebookAppId;

    public String vkAppId;
    public String vkSecretKey;

    /**
     * True when StringUtils.isEmptyString holds for any of the six fields. One blank value makes
     * the whole settings object invalid.
     */
    public boolean isInvalid() {
        return StringUtils.isEmptyString(twitterConsumerKey)
                || StringUtils.isEmptyString(twitterConsumerSecret)
                || StringUtils.isEmptyString(twitterCallbackUrl)
                || StringUtils.isEmptyString(facebookAppId)
                || StringUtils.isEmptyString(vkAppId)
                || StringUtils.isEmptyString(vkSecretKey);
    }
}
