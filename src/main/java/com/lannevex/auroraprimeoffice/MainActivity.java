/*
 * The launcher screen: a status line and one button a job. Opened documents are copied to local
 * working files and registered with FileOperations.source; each button hands a draft copy of the
 * current (last opened) document to FileOperations under a fresh request id, then polls take on
 * the main thread until the outcome arrives and shows it. The open-document shortcut starts
 * straight into the picker.
 */
package com.lannevex.auroraprimeoffice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Keeps the opened documents and one status line. Every button, poll and status update runs on the
 * main thread; only the JPEG decode in convert runs on a worker thread and posts its result back.
 */
public final class MainActivity extends Activity {
    /** Action of the open-document shortcut in res/xml/shortcuts.xml. */
    static final String ACTION_OPEN_DOCUMENT = "com.lannevex.auroraprimeoffice.OPEN_DOCUMENT";
    /**
     * Open-picker results are told apart from FileOperations.REQUEST_EXPORT in onActivityResult by
     * this code, so the two values must stay different.
     */
    static final int REQUEST_OPEN = 4101;
    /**
     * Delay between take polls. An outcome that becomes ready about 250 ms after the job starts is
     * seen on the third poll, at roughly 300 ms.
     */
    private static final long POLL_MS = 100;
    /**
     * Bound to the main looper, so poll callbacks may touch status and documents directly;
     * onDestroy clears every callback still queued here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Opened documents in opening order; the last one is the current document. */
    private final List<Document> documents = new ArrayList<>();
    private FileOperations operations;
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Created before the buttons so that every click handler can reach it; disposed in
        // onDestroy.
        operations = new FileOperations(this);
        var layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText("未打开文档");
        layout.addView(status);
        // Children are added in this order: the status line at index 0, then the buttons. Tests
        // find the buttons by their labels.
        addButton(layout, "打开", this::pick);
        addButton(layout, "保存", () -> run("save"));
        addButton(layout, "另存为", () -> run("export"));
        addButton(layout, "分享", this::share);
        addButton(layout, "打印", () -> run("print"));
        addButton(layout, "转为 JPEG", this::convert);
        setContentView(layout);
        // The state check opens the picker only on a fresh start. A recreated activity, for
        // example after rotation, skips it and so does not open a second picker.
        if (state == null && ACTION_OPEN_DOCUMENT.equals(getIntent().getAction())) {
            pick();
        }
    }

    private void addButton(LinearLayout layout, String label, Runnable action) {
        var button = new Button(this);
        button.setText(label);
        button.setOnClickListener(view -> action.run());
        layout.addView(button);
    }

    private void pick() {
        // Multiple selection is allowed, and read, write and persistable grants are requested. The
        // result comes back to onActivityResult under REQUEST_OPEN.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, OpenFormats.MIME_TYPES)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), REQUEST_OPEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Export results go to FileOperations whatever the resultCode is, so a pending export
        // always gets an outcome, even a cancelled one.
        if (requestCode == FileOperations.REQUEST_EXPORT) {
            // A dismissed picker passes null, which completeExport reports as "cancelled".
            operations.completeExport(resultCode == RESULT_OK && data != null ? data.getData() : null,
                    data == null ? 0 : data.getFlags());
        } else if (requestCode == REQUEST_OPEN && resultCode == RESULT_OK && data != null) {
            // With multiple selection the picked items arrive as ClipData and getData may hold
            // only the first of them. The clip is checked first so that each picked item is opened
            // once.
            var clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    open(clip.getItemAt(i).getUri(), data.getFlags());
                }
            } else if (data.getData() != null) {
                open(data.getData(), data.getFlags());
            }
        }
    }

    private void open(Uri uri, int flags) {
        try {
            try {
                // Only the read and write bits of the returned flags are kept, because
                // takePersistableUriPermission accepts no other flags. If the provider offers no
                // persistable grant, the SecurityException is dropped and the document is opened
                // on the temporary grant.
                getContentResolver().takePersistableUriPermission(uri, flags
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            } catch (SecurityException notPersistable) {
            }
            var name = displayName(uri);
            // The working file has a random name under filesDir, so two documents with the same
            // display name never share a working copy.
            var file = File.createTempFile("document-", null, getFilesDir());
            try (var input = getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException("无法读取原文件。");
                }
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // file; without it the copy throws FileAlreadyExistsException.
                java.nio.file.Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The returned JSON describes the document; its "id" and "name" are what Document
            // reads.
            var source = operations.source(uri, name, file);
            // Opening the same Uri again replaces its earlier entry.
            var id = source.optString("id");
            // The earlier working file of the same id is deleted before its entry is removed, so
            // reopening a document does not leave old copies behind. The new entry goes last,
            // which makes it the current document.
            documents.stream().filter(document -> document.id().equals(id))
                    .forEach(document -> document.file().delete());
            documents.removeIf(document -> document.id().equals(id));
            documents.add(new Document(source, file));
            status.setText("已打开：" + name + "（共 " + documents.size() + " 个文档）");
        } catch (Exception failure) {
            status.setText("无法打开：" + failure.getMessage());
        }
    }

    /**
     * Falls back to the Uri's last path segment when the provider returns no row, a null name, or
     * throws while being queried.
     */
    private String displayName(Uri uri) {
        try (var cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment();
    }

    /** FileOperations deletes or moves what it is handed, so each job gets a copy. */
    private File draft(Document document) throws IOException {
        // Drafts go to the cache directory, while working copies stay in filesDir.
        var draft = File.createTempFile("draft-", null, getCacheDir());
        java.nio.file.Files.copy(document.file().toPath(), draft.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return draft;
    }

    /**
     * Returns the most recently opened document. On an empty list it sets the status and returns
     * null, so callers only have to return.
     */
    private Document current() {
        if (documents.isEmpty()) {
            status.setText("请先打开文档。");
            return null;
        }
        return documents.get(documents.size() - 1);
    }

    /**
     * Shared path for save, export and print. The document's source JSON is passed as a string
     * together with a draft of its working file.
     */
    private void run(String operation) {
        var document = current();
        if (document == null) {
            return;
        }
        try {
            // A fresh id for each job keeps outcomes from being mixed up when several jobs are in
            // flight.
            var request = UUID.randomUUID().toString();
            operations.finish(request, document.name(), draft(document), operation,
                    document.source().toString());
            await(request, document.id(), operation);
        } catch (IOException failure) {
            status.setText("失败：" + failure.getMessage());
        }
    }

    private void share() {
        var document = current();
        // With no documents, run shows the open-first message; with exactly one, it is shared as a
        // single file.
        if (document == null || documents.size() == 1) {
            run("share");
            return;
        }
        try {
            var files = new ArrayList<File>();
            var names = new ArrayList<String>();
            // Drafts and names are built in opening order as parallel lists, so index i of files
            // belongs to index i of names.
            for (var each : documents) {
                files.add(draft(each));
                names.add(each.name());
            }
            var request = UUID.randomUUID().toString();
            operations.shareMany(request, files, names);
            // The combined outcome is reported against the current document's id.
            await(request, document.id(), "share");
        } catch (IOException failure) {
            status.setText("失败：" + failure.getMessage());
        }
    }

    /** Decodes off the main thread, then exports the JPEG like 另存为. */
    private void convert() {
        var document = current();
        if (document == null) {
            return;
        }
        // Removes only the last extension: "Report.final.pdf" becomes "Report.final.jpg", and
        // "notes" with no dot becomes "notes.jpg".
        var name = document.name().replaceFirst("\\.[^.]*$", "") + ".jpg";
        // Decoding happens on a worker thread named "jpeg". The result is posted back with
        // runOnUiThread because FileOperations, await and status are used from the main thread.
        new Thread(() -> {
            File jpeg = null;
            try {
                jpeg = File.createTempFile("jpeg-", ".jpg", getCacheDir());
            } catch (IOException ignored) {
            }
            // This effectively final copy lets the lambdas capture the file.
            var output = jpeg;
            // If the temp file could not be created, the decode is skipped and the conversion
            // counts as failed.
            boolean converted = output != null && SystemImageDecoder.decodeToJpeg(document.file(), output);
            runOnUiThread(() -> {
                if (!converted) {
                    // On failure the partly written or empty output is deleted before the message
                    // is shown.
                    if (output != null) {
                        output.delete();
                    }
                    status.setText("无法转换为 JPEG。");
                    return;
                }
                var request = UUID.randomUUID().toString();
                operations.finish(request, name, output, "export", document.source().toString());
                await(request, document.id(), "export");
            });
        }, "jpeg").start();
    }

    /**
     * Saves run on FileOperations' own thread and exports wait on the picker, so take is polled
     * with the operation's own request id.
     */
    private void await(String request, String id, String operation) {
        handler.postDelayed(() -> {
            var outcome = operations.take(request);
            // An empty string means the outcome is not ready yet.
            if (outcome.isEmpty()) {
                await(request, id, operation);
            } else {
                show(id, operation, outcome);
            }
        }, POLL_MS);
    }

    private void show(String id, String operation, String outcome) {
        try {
            var result = new JSONObject(outcome);
            // The null fallback makes a missing "error" key come out as null rather than an empty
            // string.
            var error = result.optString("error", null);
            // The toast appears only for save, and for both success and failure, before any status
            // update.
            if ("save".equals(operation)) {
                Toast.makeText(this, error == null ? R.string.save_complete : R.string.save_failed,
                        Toast.LENGTH_SHORT).show();
            }
            if (error != null) {
                status.setText("失败：" + error);
                return;
            }
            // If "status" is missing, getString throws JSONException, which the catch below
            // reports.
            var state = result.getString("status");
            // Every entry with this id gets the new source but keeps its working file.
            if ("save".equals(operation) && result.has("source")) {
                // The next save is checked against the version that was just written.
                for (int i = 0; i < documents.size(); i++) {
                    if (documents.get(i).id().equals(id)) {
                        documents.set(i, new Document(result.getJSONObject("source"), documents.get(i).file()));
                    }
                }
            }
            // States without a case here are shown as they are.
            status.setText(switch (state) {
                case "saved" -> "已保存：" + result.optString("destination");
                case "cancelled" -> "已取消。";
                case "share-opened" -> "已打开分享。";
                case "print-opened" -> "已打开打印。";
                default -> state;
            });
        } catch (Exception failure) {
            status.setText("失败：" + failure.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Pending polls are removed before dispose, so no callback runs against the destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        operations.dispose();
        super.onDestroy();
    }

    /**
     * optString returns an empty string when "id" or "name" is missing, so neither accessor
     * returns null.
     */
    private record Document(JSONObject source, File file) {
        String id() {
            return source.optString("id");
        }

        String name() {
            return source.optString("name");
        }
    }
}
