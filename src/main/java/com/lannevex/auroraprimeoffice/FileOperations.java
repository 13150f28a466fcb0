/*
 * Bridges document actions to Android storage, sharing and printing, and stores each outcome as a
 * JSON string under the caller's request id for later pickup through take. source registers a
 * content Uri under a stable id together with a SHA-256 version, so a later in-place save can find
 * the original and detect outside edits. finish sends save to a single background thread and runs
 * export, share and print on the UI thread. Export is two-phase: finish records one pending Export
 * and opens the system create-document picker, then completeExport takes the picker's Uri and
 * copies the file on the background thread.
 */
package com.lannevex.auroraprimeoffice;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class FileOperations {
    /**
     * Request code the export picker is launched with; completeExport consumes the Uri that picker
     * returns.
     */
    static final int REQUEST_EXPORT = 4102;
    private final Activity activity;
    /**
     * Maps each document id from source to its Uri string, persisted across restarts;
     * writeOriginal can only save ids registered here.
     */
    private final SharedPreferences references;
    /**
     * Single thread, so saves and export copies run one at a time in submission order and two
     * writes never interleave.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Written from both the UI thread and the io thread and drained by take; a later outcome for
     * the same id replaces the earlier one.
     */
    private final Map<String, String> results = new ConcurrentHashMap<>();
    /**
     * At most one export waits on the picker at a time; finish sets it, and completeExport or
     * dispose clears it.
     */
    private Export pending;

    FileOperations(Activity activity) {
        this.activity = activity;
        references = activity.getSharedPreferences("document-sources", Activity.MODE_PRIVATE);
    }

    /**
     * Same Uri always yields the same name-based UUID, so re-registering overwrites its
     * preferences entry instead of adding one. writable needs both the provider's write flag and a
     * held write grant. version hashes the local copy, which must hold exactly the bytes behind
     * the Uri for later saves to pass their check.
     */
    JSONObject source(Uri uri, String name, File original) throws Exception {
        var id = java.util.UUID.nameUUIDFromBytes(
                uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
        boolean writable = false;
        // A provider that lacks the flags column or throws is caught here, leaving the document
        // read-only.
        try (var cursor = activity.getContentResolver().query(uri, new String[]{"flags"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                writable = (cursor.getLong(0) & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0
                        && activity.checkUriPermission(
                        uri, android.os.Process.myPid(), android.os.Process.myUid(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        == PackageManager.PERMISSION_GRANTED;
            }
        } catch (RuntimeException ignored) {
        }
        var fingerprint = digest(original);
        var provider = uri.getAuthority() == null ? null
                : activity.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
        // Falls back to the generic label when the Uri has no authority or no provider resolves
        // for it.
        var location = provider == null
                ? "Android 文件"
                : provider.loadLabel(activity.getPackageManager()).toString();
        references.edit().putString(id, uri.toString()).apply();
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("writable", writable)
                .put("version", fingerprint)
                .put("location", location);
    }

    /**
     * Outcomes land in results under id; an export's outcome arrives only after completeExport
     * runs. On any failure the output file is deleted.
     */
    void finish(String id, String name, File output, String operation, String payload) {
        if ("save".equals(operation)) {
            io.execute(() -> writeOriginal(id, output, payload));
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if ("export".equals(operation)) {
                    // A second export while another awaits the picker is rejected.
                    if (pending != null) {
                        throw new IOException("另一个保存操作尚未完成。");
                    }
                    // Set before launching the picker so completeExport can find it; if the launch
                    // throws, the catch below clears it.
                    pending = new Export(id, name, output);
                    activity.startActivityForResult(
                            new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType(OpenFormats.mimeTypeFor(name))
                                    .putExtra(Intent.EXTRA_TITLE, name)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                            REQUEST_EXPORT);
                    return;
                }
                if ("share".equals(operation)) {
                    // A fresh random directory per share keeps equal file names from colliding;
                    // the file is moved, not copied.
                    var directory = new File(activity.getCacheDir(), "shared/" + java.util.UUID.randomUUID());
                    if (!directory.mkdirs()) {
                        throw new IOException("无法准备分享文件。");
                    }
                    var shared = new File(directory, name);
                    java.nio.file.Files.move(output.toPath(), shared.toPath());
                    // The Uri carries the random directory and the file name as two path segments
                    // under the package's ".shared" authority.
                    var uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(activity.getPackageName() + ".shared")
                            .appendPath(directory.getName()).appendPath(name).build();
                    var intent = new Intent(Intent.ACTION_SEND)
                            .setType(OpenFormats.mimeTypeFor(name))
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData lets the read-grant flag cover the stream Uri when the intent
                    // travels through the chooser.
                    intent.setClipData(ClipData.newUri(activity.getContentResolver(), name, uri));
                    activity.startActivity(Intent.createChooser(intent, "分享文件"));
                    // Reports only that the chooser opened, not that any app received the file.
                    result(id, "share-opened", null, null);
                    return;
                }
                if ("print".equals(operation)) {
                    // Case-insensitive, so "Report.PDF" passes; other formats are refused because
                    // the adapter reads the file with PdfRenderer.
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                        throw new IOException("请先转换为 PDF 再打印。");
                    }
                    ((PrintManager) activity.getSystemService(Activity.PRINT_SERVICE))
                            .print(name, new PdfPrintAdapter(name, output), null);
                    result(id, "print-opened", null, null);
                    return;
                }
                throw new IOException("未知文件操作。");
            } catch (Exception failure) {
                // Cleared only when the pending export belongs to this id, so a rejected second
                // export does not drop the one still awaiting the picker.
                if (pending != null && pending.id().equals(id)) {
                    pending = null;
                }
                output.delete();
                error(id, failure);
            }
        });
    }

    /**
     * files and names pair up by index. Each file moves into its own cache directory and all Uris
     * go out in one chooser. An empty list fails at uris.get(0) and is reported through error.
     */
    void shareMany(String id, List<File> files, List<String> names) {
        activity.runOnUiThread(() -> {
            try {
                var uris = new java.util.ArrayList<Uri>();
                for (int i = 0; i < files.size(); i++) {
                    var directory = new File(activity.getCacheDir(), "shared/" + java.util.UUID.randomUUID());
                    if (!directory.mkdirs()) {
                        throw new IOException("无法准备分享文件。");
                    }
                    var shared = new File(directory, names.get(i));
                    java.nio.file.Files.move(files.get(i).toPath(), shared.toPath());
                    uris.add(new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(activity.getPackageName() + ".shared")
                            .appendPath(directory.getName()).appendPath(names.get(i)).build());
                }
                // The first Uri seeds the ClipData and the rest are added as items, so the read
                // grant covers every stream.
                var clip = ClipData.newUri(activity.getContentResolver(), "分享文件", uris.get(0));
                for (int i = 1; i < uris.size(); i++) {
                    clip.addItem(new ClipData.Item(uris.get(i)));
                }
                // The files may differ in type, so the intent uses the wildcard type.
                var intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                        .setType("*/*")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(clip);
                activity.startActivity(Intent.createChooser(intent, "分享所选文件"));
                result(id, "share-opened", null, null);
            } catch (Exception failure) {
                // Deletes the caller's files at their original paths before reporting the failure.
                for (var file : files) {
                    file.delete();
                }
                error(id, failure);
            }
        });
    }

    /**
     * pending is read and cleared first, so a stray or repeated call does nothing. A null uri
     * means the picker was dismissed: the file is deleted and "cancelled" reported.
     */
    void completeExport(Uri uri, int permission) {
        var target = pending;
        pending = null;
        if (target == null) {
            return;
        }
        if (uri == null) {
            target.file().delete();
            result(target.id(), "cancelled", null, null);
            return;
        }
        try {
            activity.getContentResolver().takePersistableUriPermission(
                    uri, permission & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (SecurityException ignored) {
        }
        io.execute(() -> {
            try {
                copyTo(target.file(), uri);
                // source hashes target.file(), so it must run before the finally block deletes
                // that file; the new Uri becomes registered for later in-place saves.
                result(target.id(), "saved", uri.toString(), source(uri, target.name(), target.file()));
            } catch (Exception failure) {
                error(target.id(), failure);
            } finally {
                target.file().delete();
            }
        });
    }

    /**
     * payload supplies id, writable, version and name. The current original is copied to a backup
     * and hashed; a hash different from version means another app changed it, and the save is
     * refused. If writing the draft fails, the backup is written back, and if that fails too, a
     * combined error tells the user to save the local draft.
     */
    private void writeOriginal(String id, File draft, String payload) {
        File backup = null;
        try {
            var request = new JSONObject(payload);
            var source = references.getString(request.getString("id"), null);
            if (source == null || !request.optBoolean("writable")) {
                throw new IOException("原文件不可写，请另存副本。");
            }
            var uri = Uri.parse(source);
            // The backup serves both as the hash input and as the rollback copy.
            backup = File.createTempFile("original-backup-", ".bin", activity.getCacheDir());
            try (var input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException("无法读取原文件。");
                }
                java.nio.file.Files.copy(input, backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            var latestFingerprint = digest(backup);
            // A missing or stale version never matches the 64-character hex hash, so such requests
            // are refused.
            if (!latestFingerprint.equals(request.optString("version"))) {
                throw new IOException("原文件已被其他应用修改，请重新打开或另存副本。");
            }
            try {
                copyTo(draft, uri);
            } catch (Exception writeFailure) {
                try {
                    copyTo(backup, uri);
                } catch (Exception rollbackFailure) {
                    throw new IOException("写入失败，原文件恢复也失败；请立即另存本机草稿。",
                            rollbackFailure);
                }
                // After a successful rollback the original write failure is what gets reported.
                throw writeFailure;
            }
            // Re-registering hashes the draft, so the next save compares against the bytes just
            // written.
            result(id, "saved", uri.toString(), source(uri, request.getString("name"), draft));
        } catch (Exception failure) {
            error(id, failure);
        } finally {
            draft.delete();
            if (backup != null) {
                backup.delete();
            }
        }
    }

    private void copyTo(File input, Uri output) throws IOException {
        // Mode "wt" truncates the target first, so a shorter file leaves no trailing old bytes.
        try (var stream = activity.getContentResolver().openOutputStream(output, "wt")) {
            if (stream == null) {
                throw new IOException("保存位置不可写。");
            }
            java.nio.file.Files.copy(input.toPath(), stream);
            stream.flush();
        }
    }

    /**
     * Reads in 64 KiB chunks so large files are never held whole in memory, and returns 64
     * lowercase hex characters.
     */
    private static String digest(File file) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (var input = new FileInputStream(file)) {
            var buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        var builder = new StringBuilder();
        for (var value : digest.digest()) {
            // Masking turns a signed byte such as -1 into 255, giving "ff" instead of a
            // sign-extended value.
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * JSONObject.put with a null value leaves that key out, so status-only outcomes carry just
     * "status".
     */
    private void result(String id, String status, String destination, JSONObject source) {
        try {
            results.put(id, new JSONObject().put("status", status).put("destination", destination)
                    .put("source", source).toString());
        } catch (Exception ignored) {
        }
    }

    private void error(String id, Exception failure) {
        try {
            results.put(id, new JSONObject()
                    .put("error", failure.getMessage() == null ? "文件操作失败，请重试。"
                            : failure.getMessage()).toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Removing the entry makes each outcome readable once; "" means no outcome yet or an unknown
     * id, so callers poll.
     */
    String take(String id) {
        var value = results.remove(id);
        return value == null ? "" : value;
    }

    /**
     * shutdown lets already queued saves and copies finish but accepts no new ones.
     */
    void dispose() {
        if (pending != null) {
            pending.file().delete(); pending = null;
        }
        io.shutdown();
    }

    private record Export(String id, String name, File file) {
    }

    /**
     * Prints a local PDF by rasterising each selected page into a new PdfDocument.
     */
    private static final class PdfPrintAdapter extends PrintDocumentAdapter {
        final String name;
        final File file;
        PrintAttributes attributes;

        PdfPrintAdapter(String name, File file) {
            this.name = name; this.file = file;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                             CancellationSignal cancel, LayoutResultCallback callback, Bundle metadata) {
            attributes = newAttributes;
            if (cancel.isCanceled()) {
                callback.onLayoutCancelled(); return;
            }
            try (var descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 var renderer = new PdfRenderer(descriptor)) {
                // The second argument reports a changed layout whenever the print attributes
                // differ, so the framework asks for a fresh write.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                                .setPageCount(renderer.getPageCount())
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
                        !newAttributes.equals(oldAttributes));
            } catch (IOException failure) {
                callback.onLayoutFailed(failure.getMessage());
            }
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                            CancellationSignal cancel, WriteResultCallback callback) {
            // Rendering runs on its own thread so onWrite returns without waiting for it.
            new Thread(() -> {
                var document = new PdfDocument();
                try (var descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                     var renderer = new PdfRenderer(descriptor);
                     var output = new FileOutputStream(destination.getFileDescriptor())) {
                    for (int index = 0; index < renderer.getPageCount(); index++) {
                        boolean selected = false;
                        // Ranges are zero-based and inclusive; with six pages and ranges 0-1 and
                        // 4-4, pages 0, 1 and 4 are written.
                        for (var range : pages) {
                            selected |= index >= range.getStart() && index <= range.getEnd();
                        }
                        if (!selected) {
                            continue;
                        }
                        if (cancel.isCanceled()) {
                            callback.onWriteCancelled(); return;
                        }
                        try (var page = renderer.openPage(index)) {
                            // 每页位图限制在约 400 万像素以内，且放大不超过 2 倍。
                            double scale = Math.min(2.0, Math.sqrt(4_000_000.0
                                    / ((double) page.getWidth() * page.getHeight())));
                            // Math.max keeps both sides at least 1, since a bitmap cannot have a
                            // zero dimension.
                            var bitmap = Bitmap.createBitmap(
                                    Math.max(1, (int) (page.getWidth() * scale)),
                                    Math.max(1, (int) (page.getHeight() * scale)),
                                    Bitmap.Config.ARGB_8888);
                            try {
                                // A new bitmap is transparent, so it is painted white first and
                                // pages without a background print white.
                                bitmap.eraseColor(android.graphics.Color.WHITE);
                                var transform = new Matrix();
                                transform.setScale((float) scale, (float) scale);
                                page.render(bitmap, null, transform, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                // The output page keeps the source size in points and the bitmap
                                // is drawn into that rectangle, so upscaling raises effective
                                // resolution without changing page size.
                                var info = new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(),
                                        index + 1).create();
                                var printedPage = document.startPage(info);
                                printedPage.getCanvas().drawBitmap(bitmap, null,
                                        new android.graphics.Rect(0, 0, page.getWidth(), page.getHeight()), null);
                                document.finishPage(printedPage);
                            } finally {
                                // Freed per page so only one page's pixels are held at a time.
                                bitmap.recycle();
                            }
                        }
                    }
                    if (cancel.isCanceled()) {
                        callback.onWriteCancelled(); return;
                    }
                    document.writeTo(output);
                    callback.onWriteFinished(pages);
                } catch (Exception failure) {
                    callback.onWriteFailed(failure.getMessage());
                } finally {
                    // Closed on every path, including cancellation and failure.
                    document.close();
                }
            }, "pdf-print").start();
        }

        @Override
        public void onFinish() {
            // The framework's final call is where the temporary PDF handed over by finish gets
            // deleted.
            file.delete();
        }
    }
}
