/*
 * Starts the app as its user would here: launches MainActivity under Robolectric, prints what the
 * screen shows, then presses each button of -Dpress (comma separated) in turn. The open picker is
 * answered with the -Dfiles documents, the save picker with a new file of the offered name in -Dout
 * (default target/saved); chooser and print screens are printed. Run through the README command.
 */
package com.lannevex.auroraprimeoffice;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        var files = Arrays.stream(System.getProperty("files", "").split(","))
                .filter(path -> !path.isBlank()).map(path -> new File(path).getAbsoluteFile()).toArray(File[]::new);
        var out = new File(System.getProperty("out", "target/saved"));
        var screen = new Screen(null);
        System.out.println("屏幕：" + screen.show());
        for (var label : System.getProperty("press", "").split(",")) {
            if (label.isBlank()) {
                continue;
            }
            System.out.println("按下 " + label.trim());
            screen.press(label.trim());
            for (var intent = screen.started(); intent != null; intent = screen.started()) {
                if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
                    System.out.println("  打开选择器，选中：" + Arrays.toString(files));
                    screen.answer(intent, files);
                } else if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
                    out.mkdirs();
                    var target = new File(out, intent.getStringExtra(Intent.EXTRA_TITLE)).getAbsoluteFile();
                    target.createNewFile();
                    System.out.println("  保存选择器（" + intent.getType() + "），选中：" + target);
                    screen.answer(intent, target);
                } else {
                    Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    var streams = new ArrayList<Uri>();
                    for (int i = 0; inner != null && inner.getClipData() != null
                            && i < inner.getClipData().getItemCount(); i++) {
                        streams.add(inner.getClipData().getItemAt(i).getUri());
                    }
                    System.out.println("  启动：" + (inner == null ? intent : inner.getAction() + " " + streams));
                }
            }
            System.out.println("屏幕：" + screen.show());
            if (ShadowToast.shownToastCount() > 0) {
                System.out.println("提示：" + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        }
    }
}
