package ua.a5.antichess.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files the game writes for others to read.
 */
public class StorageUtils {

	/**
	 * Writes the bitmap as a PNG named after name into the app's external files folder (its
	 * internal one where there is none); null when it cannot be written.
	 */
	public static File writeBitmapToFile(Context context, Bitmap bitmap, String name) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) dir = context.getFilesDir();
		// Spaces become underscores: the name "My game" writes My_game.png.
		File file = new File(dir, name.replace(' ', '_') + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closed in finally, so the stream is released even when compress throws.
				out.close();
			}
			return file;
		} catch (IOException e) {
			// A failure to open or close gives null rather than an exception; callers must check
			// for it.
			return null;
		}
	}
}
