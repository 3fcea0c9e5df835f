/*
 * Turns resource names into ids through the app package's own resources.
 */
package ua.a5.antichess.utils;

import android.content.Context;

/**
 * Resource ids looked up by their names.
 */
public class ViewUtils {

	public static int getDrawableIdByName(Context context, String name) {
		// getIdentifier returns 0 when no drawable has that name, for example a misspelt one.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	public static int getIdByName(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
