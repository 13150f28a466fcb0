/*
 * Drives MainActivity under Robolectric as its user would: presses buttons by their label, runs
 * the main looper while FileOperations works on its own thread, and answers the system pickers.
 */
package com.lannevex.auroraprimeoffice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Screen {
    static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final ViewGroup layout;

    Screen(Intent intent) {
        LocalDocumentsProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    String status() {
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    /** What the screen shows: the status line, then each button. */
    String show() {
        var text = new StringBuilder(status());
        for (int i = 1; i < layout.getChildCount(); i++) {
            text.append(" [").append(((Button) layout.getChildAt(i)).getText()).append(']');
        }
        return text.toString();
    }

    /** Presses the button, then waits until the status line changes or a picker opens. */
    String press(String label) throws InterruptedException {
        for (int i = 1; i < layout.getChildCount(); i++) {
            if (((Button) layout.getChildAt(i)).getText().toString().equals(label)) {
                layout.getChildAt(i).performClick();
                return settle();
            }
        }
        throw new IllegalArgumentException("没有按钮：" + label);
    }

    String settle() throws InterruptedException {
        var before = status();
        for (int i = 0; i < 100 && before.equals(status()); i++) {
            var next = shadowOf(activity).peekNextStartedActivityForResult();
            if (next != null && next.requestCode >= 0) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return status();
    }

    /** The next started activity; a picker is taken off the for-result list as well. */
    Intent started() {
        var intent = shadowOf(activity).getNextStartedActivity();
        var picker = shadowOf(activity).peekNextStartedActivityForResult();
        if (intent != null && picker != null && picker.intent.filterEquals(intent)) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return intent;
    }

    /** Answers a picker with the given files, or as dismissed when there are none. */
    String answer(Intent picker, File... files) throws InterruptedException {
        Intent data = null;
        if (files.length > 0) {
            data = new Intent().setData(LocalDocumentsProvider.uriFor(files[0])).addFlags(GRANTS);
            if (files.length > 1) {
                var clip = ClipData.newRawUri("", LocalDocumentsProvider.uriFor(files[0]));
                for (int i = 1; i < files.length; i++) {
                    clip.addItem(new ClipData.Item(LocalDocumentsProvider.uriFor(files[i])));
                }
                data.setClipData(clip);
            }
        }
        var before = status();
        shadowOf(activity).receiveResult(picker, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return before.equals(status()) ? settle() : status();
    }

    /** Presses 打开 and picks the files. */
    String open(File... files) throws InterruptedException {
        press("打开");
        return answer(started(), files);
    }
}
