/*
 * Serves chat media files to other apps by content URI, taking the file name only from the URI's
 * last path segment. file() checks that name and resolves it under ChatMedia.dir, and both
 * openFile and query go through it. getType works from the name's extension alone. Any valid name
 * can be read, only names beginning with outgoing- can be written, and insert, update and delete
 * throw.
 */
package am.skynet.sip;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;

public class ChatMediaProvider extends ContentProvider {

    /**
     * Accepts 1 to 80 letters, digits, dots, underscores or hyphens with no two dots in a row. A
     * name like outgoing-17.m4a resolves inside the media directory, while ..a or a missing
     * segment throws FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[0-9A-Za-z._-]{1,80}") || name.contains("..")) {
            throw new FileNotFoundException();
        }
        return new File(ChatMedia.dir(getContext()), name);
    }

    /**
     * Returns the lowercased text after the last dot, or an empty string when there is no dot or
     * the name starts with one. For example, clip.M4A gives m4a and .hidden gives an empty string.
     */
    private String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) {
            return "application/octet-stream";
        }
        String extension = extension(name);
        // ChatMedia.TYPES maps a MIME type key to an extension value, so the first key whose
        // extension matches wins. The platform table is asked only when no key matches.
        for (Map.Entry<String, String> entry : ChatMedia.TYPES.entrySet()) {
            if (entry.getValue().equals(extension)) {
                return entry.getKey();
            }
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // Any of the write modes creates and truncates the file, so an existing outgoing- file is
        // replaced. Other modes, or writes to other names, fail as not found.
        if (("w".equals(mode) || "wt".equals(mode) || "rw".equals(mode)) && file.getName().startsWith("outgoing-")) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        }
        throw new FileNotFoundException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Requested columns other than display name and size stay null. Any failure, including a
        // rejected name, yields a null cursor.
        try {
            File file = file(uri);
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                if (projection[index].equals(OpenableColumns.DISPLAY_NAME)) {
                    row[index] = file.getName();
                } else if (projection[index].equals(OpenableColumns.SIZE)) {
                    row[index] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }
}
