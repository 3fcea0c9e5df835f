/*
 * Builds the share client for a requested target from the configured credentials.
 */
package ua.a5.socialapi.api;

import android.app.Activity;

import com.devsmart.android.StringUtils;

import ua.a5.socialapi.data.SocialSettings;

public class SocialAPIFactory {
    private final SocialSettings socialSettings;

    public SocialAPIFactory(SocialSettings socialSettings) {
        this.socialSettings = socialSettings;
    }

    /**
     * Returns null for FACEBOOK, TWITTER or VK when any setting that target needs is empty, so
     * callers must check the result; EMAIL, and any other value, gets EmailAPI, which needs no
     * settings.
     */
    public SocialAPI createSocialAPI(Activity activity, SocialAPIType apiType) {
        SocialAPI api = null;
        switch (apiType) {
            case FACEBOOK:
                if (!StringUtils.isEmptyString(socialSettings.facebookAppId)) {
                    api = new FacebookAPI(activity, socialSettings.facebookAppId);
                }
            break;
            case TWITTER:
                // Twitter needs the callback URL, consumer key and consumer secret all non-empty.
                if (!StringUtils.isEmptyString(socialSettings.twitterCallbackUrl) &&
                    !StringUtils.isEmptyString(socialSettings.twitterConsumerKey) &&
                    !StringUtils.isEmptyString(socialSettings.twitterConsumerSecret)) {

                    api = new TwitterAPI(activity, socialSettings.twitterConsumerKey,
                            socialSettings.twitterConsumerSecret, socialSettings.twitterCallbackUrl);
                }

            break;
            case VK:
                if (!StringUtils.isEmptyString(socialSettings.vkAppId) &&
                    !StringUtils.isEmptyString(socialSettings.vkSecretKey)) {

                    api = new VkAPI(activity, socialSettings.vkAppId, socialSettings.vkSecretKey);
                }
            break;
            default:
                api = new EmailAPI(activity);
        }

        return api;
    }
}
