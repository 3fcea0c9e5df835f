package ua.a5.antichess.view;

import android.app.Activity;

/**
 * The base of the game and statistics screens, which showed ads; ads are not rebuilt, so it is a
 * plain activity.
 */
public class AcAds extends Activity {
}
