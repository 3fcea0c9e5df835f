package ua.a5.socialapi.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ua.a5.socialapi.utils.exceptions.RuntimeFileNotFoundException;

public final class Util {

    /**
     * Writes the bitmap as a PNG into a new file of the activity's cache folder, which the
     * caller deletes after the upload.
     */
    public static File writeBitmapToFile(Bitmap bitmap, Activity activity) {
        // nanoTime gives each write its own file name, so two images do not overwrite each other.
        File file = new File(activity.getCacheDir(), "socialapi_" + System.nanoTime() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closed even when compress throws.
                out.close();
            }
        } catch (FileNotFoundException e) {
            // Turned into unchecked exceptions so callers need no throws clause. A file that
            // cannot be created surfaces as RuntimeFileNotFoundException.
            throw new RuntimeFileNotFoundException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }
}
