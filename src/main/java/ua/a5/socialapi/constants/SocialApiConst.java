/*
 * Constants shared by the share activity and the network wrappers. They cover intent extra keys,
 * share action codes, exception message templates for String.format, the log tag, the name of the
 * private preferences file, and the keys stored in that file.
 */
package ua.a5.socialapi.constants;

public interface SocialApiConst {

	public interface Intents {
		public String SHARE_ACTION_EXTRA = "SHARE_ACTION_EXTRA";
		public String SHARE_MESSAGE_EXTRA = "SHARE_MESSAGE_EXTRA";
		public String SHARE_IMAGE_FILE_EXTRA = "SHARE_IMAGE_FILE_EXTRA";
		public String SOCIAL_SETTINGS_EXTRA = "SOCIAL_SETTINGS_EXTRA";
	}

	public interface ShareAction {
		/**
		 * Also the default AcShare uses when the intent carries no action extra.
		 */
		public int SHARE_MESSAGE = 0;
		public int SHARE_IMAGE_AND_MESSAGE = 1;
	}

	public interface ErrorMessages {
		/**
		 * %s receives the parameter name; VkAPI passes "activity", giving "Parameter activity must
		 * be not null".
		 */
		public String NULL_POINTER_ERROR_TEMPLATE = "Parameter %s must be not null";
		public String ILLEGAL_ARGUMENT_ERROR_TEMPLATE = "Illegal argument for %s variable";
		public String INVALID_SOCIAL_SETTINGS = "Invalid socialapi settings";
	}

	public static final String SOCIAL_API_DEDUG_TAG = "SocialAPI";
	public static final String API_PREFS = "ua.a5.socialapi.constants.SOCIAL_API_PREFS";

	public interface Prefs {
		public static final String TWITTER_TOKEN_SECRET = "TWITTER_TOKEN_SECRET";
		public static final String TWITTER_TOKEN = "TWITTER_TOKEN";
		public static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
		public static final String FACEBOOK_ACCESS_EXPIRES = "FACEBOOK_ACCESS_EXPIRES";
		public static final String VK_ACCESS_TOKEN = "VK_ACCESS_TOKEN";
		public static final String VK_USER_ID = "VK_USER_ID";
	}
}
