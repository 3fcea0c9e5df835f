/*
 * A read-only content provider that serves files from its own cache folder by name and supports no
 * table operations.
 */
package ua.a5.socialapi.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the app that an image share goes to read the image that Util wrote to the cache folder:
 * content://&lt;package&gt;.socialapi/&lt;file name&gt;, granted with the share's intent.
 */
public class ImageProvider extends ContentProvider {

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The last path segment is the file name in the cache folder; the file opens read-only
        // whatever mode is asked, and a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as a PNG, matching the files Util writes.
        return "image/png";
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; true reports a successful start.
        return true;
    }

    /**
     * No rows, inserts, deletes or updates: each of these returns null or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
