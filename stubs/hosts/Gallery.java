package hosts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the gallery's media provider: picture rows 1, 2, … are the files it is given, and a
 * query for a row gives its file path (the DATA column) and id.
 */
public class Gallery extends ContentProvider {
    private final String[] paths;

    public Gallery(String... paths) {
        this.paths = paths;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        long id = ContentUris.parseId(uri);
        if (id >= 1 && id <= paths.length) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Selection and sort order are ignored, and every column except DATA holds the row
                // id; a media provider fills each column with its own value.
                row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? paths[(int) id - 1] : id;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets image/png in this stub, whatever the file is; a media provider reports
        // each row's own MIME type.
        return "image/png";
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
