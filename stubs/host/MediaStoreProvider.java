/*
 * Stand-in for the device's media store (the host's part): a content provider over a folder of image files, each
 * one an image row (_id, _data, bucket_display_name = the name of the folder that holds it). Selections of the form
 * "column = ?" are applied. Tests and the start command register it for MediaStore's authority with Robolectric.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /** The folder whose images are the device's. */
    public static File folder;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{"_id", "_data", "bucket_display_name"};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> images = new ArrayList<>();
        collect(folder, images);
        for (int i = 0; i < images.size(); i++) {
            File image = images.get(i);
            // Only "column = ?" with the first argument is honoured and sortOrder is ignored; the
            // real provider runs both as SQL.
            if (selection != null && !value(selection.split("=")[0].trim(), i, image).equals(selectionArgs[0])) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = value(columns[c], i, image);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, int index, File image) {
        switch (column) {
            case "_id":
                // A position in the folder listing, not a stable row id.
                return index + 1;
            case "_data":
                return image.getAbsolutePath();
            case "bucket_display_name":
                return image.getParentFile().getName();
            default:
                throw new IllegalArgumentException("no column " + column);
        }
    }

    private static void collect(File dir, List<File> images) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, images);
            } else if (file.getName().matches("(?i).*\\.(png|jpe?g|webp)")) {
                images.add(file);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/image";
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
