/*
 * Tests SharedFileProvider through a ContentResolver against files under cache/shared. It checks
 * that shared files can be read, with name, size and PDF type, but not written, inserted or
 * deleted. It also checks that encoded traversal, directories and missing files are refused, and
 * that creating the provider removes folders more than a day old while keeping fresh ones.
 */
package com.lannevex.auroraprimeoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedFileProviderTest {
    private static final String AUTHORITY = "com.lannevex.auroraprimeoffice.shared";
    private ContentResolver resolver;
    private File shared;

    @Before
    public void share() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        shared = new File(context.getCacheDir(), "shared");
        new File(shared, "folder").mkdirs();
        Files.writeString(new File(shared, "folder/a.pdf").toPath(), "%PDF");
        Files.writeString(new File(context.getCacheDir(), "secret.txt").toPath(), "secret");
    }

    private Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    @Test
    public void servesSharedFilesReadOnly() throws Exception {
        try (var input = resolver.openInputStream(uri("folder/a.pdf"))) {
            assertEquals("%PDF", new String(input.readAllBytes()));
        }
        try (var cursor = resolver.query(uri("folder/a.pdf"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", resolver.getType(uri("folder/a.pdf")));
        // Opening a shared file for writing fails, which is what makes the files read-only.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri("folder/a.pdf")));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(uri("folder/b.pdf"), new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri("folder/a.pdf"), null, null));
    }

    @Test
    public void refusesPathsOutsideSharedFolders() {
        // %2F encodes "/", so this path would step out to cache/secret.txt if it were not refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("folder/..%2F..%2Fsecret.txt")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("folder")));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("folder/missing.pdf")));
        // A path that matches no shared file gives no cursor rather than an exception.
        assertNull(resolver.query(uri("a/b/c"), null, null, null, null));
    }

    @Test
    public void dropsFoldersOlderThanADayOnCreate() throws Exception {
        var stale = new File(shared, "stale");
        stale.mkdirs();
        Files.writeString(new File(stale, "old.txt").toPath(), "old");
        // 25 hours is just past the one-day limit; setting up the provider again runs onCreate,
        // which performs the cleanup.
        stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Robolectric.setupContentProvider(SharedFileProvider.class, AUTHORITY);
        assertFalse(stale.exists());
        assertTrue(new File(shared, "folder/a.pdf").exists());
    }
}
