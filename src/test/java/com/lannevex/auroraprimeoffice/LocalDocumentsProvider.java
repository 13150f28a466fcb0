/*
 * Test-scope stand-in for the device's document storage behind the system pickers: serves this
 * machine's files as content://local.documents/<absolute path>, answering DISPLAY_NAME, SIZE and
 * the documents "flags" column (FLAG_SUPPORTS_WRITE unless the file is listed in readOnly).
 */
package com.lannevex.auroraprimeoffice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;

/**
 * Each document is a local file whose absolute path is the Uri path; query and openFile rebuild
 * the File from uri.getPath().
 */
public class LocalDocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "local.documents";
    /**
     * Static, so a test can mark a file read-only before opening it; install clears it.
     */
    static final Set<File> readOnly = new HashSet<>();

    /**
     * Clearing readOnly first keeps one test's read-only files from affecting the next test.
     */
    static void install() {
        readOnly.clear();
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, AUTHORITY);
    }

    static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path(file.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        var file = new File(uri.getPath());
        // A missing file or a directory gets no cursor at all.
        if (!file.isFile()) {
            return null;
        }
        // A null projection yields all three columns, in this order.
        var columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "flags"} : projection;
        var row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = switch (columns[i]) {
                case OpenableColumns.DISPLAY_NAME -> file.getName();
                case OpenableColumns.SIZE -> file.length();
                // Flags of 0 mark a file as not writable; the read-only save test relies on this.
                case "flags" -> readOnly.contains(file) ? 0 : DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
                // Columns not listed here come back as null.
                default -> null;
            };
        }
        var cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "rw", is parsed and the local file is opened directly.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, so callers cannot learn a type from this provider.
        return null;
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
