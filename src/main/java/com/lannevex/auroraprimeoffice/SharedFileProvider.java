/*
 * Serves read-only access to files stored as cache/shared/<folder>/<name>, addressed by content
 * URIs whose path is exactly those two segments. onCreate first deletes folders whose modification
 * time is more than a day old. openFile and query both resolve and check the URI through the
 * private file method. getType instead derives the type from the last segment's extension through
 * OpenFormats. Insert, update and delete always throw.
 */
package com.lannevex.auroraprimeoffice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider for temporary shared copies kept in the cache directory. */
public final class SharedFileProvider extends ContentProvider {
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long STALE_SHARE_LIFETIME_MS = 24L * 60L * 60L * 1_000L;

    @Override
    public boolean onCreate() {
        File baseDirectory = new File(getContext().getCacheDir(), "shared");
        // listFiles returns null when the shared folder does not exist yet, so a first launch
        // skips cleanup.
        File[] staleDirectories = baseDirectory.listFiles();
        if (staleDirectories != null) {
            for (File directory : staleDirectories) {
                // Age is measured from the folder's own modification time, not from the files
                // inside it.
                if (System.currentTimeMillis() - directory.lastModified() > STALE_SHARE_LIFETIME_MS) {
                    // Files are removed before the folder because File.delete only removes empty
                    // directories; only direct children are deleted.
                    File[] files = directory.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                    //noinspection ResultOfMethodCallIgnored
                    directory.delete();
                }
            }
        }
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        try {
            if (uri.getPathSegments().size() != 2) {
                throw new IllegalArgumentException();
            }
            File baseDirectory = new File(getContext().getCacheDir(), "shared")
                    .getCanonicalFile();
            // Canonicalizing resolves ".." and symbolic links, so the check below sees where the
            // path really lands.
            File candidate = new File(new File(baseDirectory, uri.getPathSegments().get(0)),
                    uri.getPathSegments().get(1)).getCanonicalFile();
            // Comparing against the base plus a separator rejects the base itself and sibling
            // paths such as cache/shared2; isFile rejects folders and missing files.
            if (!candidate.getPath().startsWith(baseDirectory.getPath() + File.separator)
                    || !candidate.isFile()) {
                throw new IllegalArgumentException();
            }
            return candidate;
        } catch (Exception exception) {
            throw new FileNotFoundException("分享文件不存在或已过期。");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and similar modes are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("分享文件只允许读取。");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return OpenFormats.mimeTypeFor(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException exception) {
            // A missing or invalid file yields a null cursor instead of an exception.
            return null;
        }
        String[] columns = projection == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            // Requested columns other than name and size are filled with null.
            values[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index])
                    ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[index]) ? Long.valueOf(file.length()) : null;
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
