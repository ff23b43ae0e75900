// Stand-in for the Materials Manager app, which this machine lacks: its update provider, holding one release.
// content://com.materialsmanager.mobile.updates/check/<appId>?version=…&channel=… answers the row that MaterialsUpdater
// reads; the row's contentUri points back here, where openFile serves the APK.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public final class MaterialsManagerProvider extends ContentProvider {
    public static final String AUTHORITY = "com.materialsmanager.mobile.updates";
    public RelayServer.Release release;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "updateAvailable", "mandatory", "version", "changelog", "fileName", "sha256", "contentUri", "fileSize" });
        cursor.addRow(new Object[] {
                release.isUpdateFor(uri.getLastPathSegment(), uri.getQueryParameter("channel"), uri.getQueryParameter("version")) ? 1 : 0,
                release.mandatory ? 1 : 0, release.version, release.changelog, release.file.getName(), release.sha256(),
                "content://" + AUTHORITY + "/apk/" + Uri.encode(release.file.getName()), release.file.length() });
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(release.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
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
