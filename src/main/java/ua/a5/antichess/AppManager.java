package ua.a5.antichess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import ua.a5.socialapi.constants.SocialApiConst;
import ua.a5.socialapi.data.SocialSettings;
import ua.a5.socialapi.share.activities.AcShare;

/**
 * The app's shared state: the context of the game screen, the screen size and the share screen's
 * intent with the app's keys for the networks.
 */
public class AppManager {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AppManager instance;
	/**
	 * Null until saveContext is called; createShareIntent builds its intent from this context.
	 */
	private Context context;

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void saveContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** True on a 320x480 screen, which takes the _320 layouts. */
	public boolean isDisplay320x480(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Min and max make the test independent of orientation, so a 480x320 landscape screen
		// counts too.
		return Math.min(metrics.widthPixels, metrics.heightPixels) == 320
				&& Math.max(metrics.widthPixels, metrics.heightPixels) == 480;
	}

	/**
	 * An intent for the share screen carrying the app's settings for the networks. The keys are
	 * the app's own; these are placeholders that the stand-in server takes.
	 */
	public Intent createShareIntent() {
		SocialSettings settings = new SocialSettings();
		settings.twitterConsumerKey = "antichess-twitter-key";
		settings.twitterConsumerSecret = "antichess-twitter-secret";
		settings.twitterCallbackUrl = "antichess://twitter";
		settings.facebookAppId = "antichess-facebook-app";
		settings.vkAppId = "antichess-vk-app";
		settings.vkSecretKey = "antichess-vk-secret";
		// Built on the saved context, so saveContext must have run first.
		Intent intent = new Intent(context, AcShare.class);
		intent.putExtra(SocialApiConst.Intents.SOCIAL_SETTINGS_EXTRA, settings);
		return intent;
	}
}
