/*
 * Lets other apps read downloaded update files through a content provider, so an install intent
 * can carry a content URI instead of a file path. Only openFile and getType do any work. Row
 * queries return null and every write operation throws.
 */
package com.ellelix.srm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the downloaded updates to the package installer, read-only:
// content://SRM.First.showcase.update.share/<file name> is <external files dir>/updates/<file name>.
public final class UpdateShareProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getExternalFilesDir(null), "updates");
        // Only the last path segment is used, so any earlier segments in the URI are ignored. The
        // mode argument is ignored and the file is always opened read-only. A missing file
        // surfaces as FileNotFoundException from open.
        return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type, whatever file it names.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
