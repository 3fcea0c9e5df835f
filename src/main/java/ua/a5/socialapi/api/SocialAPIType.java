/*
 * Share targets that SocialAPIFactory can build clients for.
 */
package ua.a5.socialapi.api;

public enum SocialAPIType {
    FACEBOOK, TWITTER, VK, EMAIL;
}
