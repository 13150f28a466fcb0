/*
 * Drives MainActivity end to end under Robolectric through Screen: temporary files served by
 * LocalDocumentsProvider are opened, buttons are pressed by label, pickers are answered, and the
 * status line, toasts and written files are checked. The cases cover opening several documents,
 * in-place saving against outside changes and read-only files, one export picker at a time and
 * cancelling it, single and multiple sharing, PDF-only printing, JPEG conversion, and the open
 * shortcut. Two tests call FileOperations directly, and one checks that destroying the activity
 * leaves no drafts behind.
 */
package com.lannevex.auroraprimeoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * A fresh folder for each test, so file names such as a.txt can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File file(String name, String text) throws Exception {
        var file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Reads through the activity's resolver so that Uris of the shared provider resolve.
     */
    private String read(Uri uri, Screen screen) throws Exception {
        try (var input = screen.activity.getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes());
        }
    }

    @Test
    public void opensSeveralDocuments() throws Exception {
        var screen = new Screen(null);
        assertEquals("未打开文档", screen.status());
        // The status names the last document opened and the total count.
        assertEquals("已打开：b.csv（共 2 个文档）", screen.open(file("a.txt", "A"), file("b.csv", "1,2")));
        // A new screen has nothing open, so saving stops before any job starts.
        assertEquals("请先打开文档。", new Screen(null).press("保存"));
    }

    @Test
    public void savesInPlaceUnlessChangedOrReadOnly() throws Exception {
        var screen = new Screen(null);
        var original = file("a.txt", "draft");
        screen.open(original);
        assertEquals("已保存：" + LocalDocumentsProvider.uriFor(original), screen.press("保存"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // Changing the original after it was opened makes the next save fail and leaves the
        // outside change in place.
        Files.writeString(original.toPath(), "changed elsewhere");
        assertEquals("失败：原文件已被其他应用修改，请重新打开或另存副本。", screen.press("保存"));
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        assertEquals("changed elsewhere", Files.readString(original.toPath()));

        var locked = file("b.txt", "locked");
        // The file is marked read-only before it is opened.
        LocalDocumentsProvider.readOnly.add(locked);
        screen.open(locked);
        assertEquals("失败：原文件不可写，请另存副本。", screen.press("保存"));
    }

    @Test
    public void exportsOnePickerAtATimeAndReportsCancel() throws Exception {
        var screen = new Screen(null);
        screen.open(file("a.txt", "text"));
        screen.press("另存为");
        // started also removes the picker from the for-result list, so it can be answered below.
        var picker = screen.started();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("a.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", picker.getType());
        // A second export while the first picker is still open is refused.
        assertEquals("失败：另一个保存操作尚未完成。", screen.press("另存为"));

        var copy = folder.newFile("copy.txt");
        assertEquals("已保存：" + LocalDocumentsProvider.uriFor(copy), screen.answer(picker, copy));
        assertEquals("text", Files.readString(copy.toPath()));

        screen.press("另存为");
        // Answering with no files sends RESULT_CANCELED with null data.
        assertEquals("已取消。", screen.answer(screen.started()));
    }

    @Test
    public void sharesOneThenSeveralThroughTheSharedProvider() throws Exception {
        var screen = new Screen(null);
        screen.open(file("a.txt", "A"));
        assertEquals("已打开分享。", screen.press("分享"));
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        var send = screen.started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lannevex.auroraprimeoffice.shared", uri.getAuthority());
        assertEquals("A", read(uri, screen));

        screen.open(file("b.txt", "B"));
        screen.press("分享");
        // With two documents open, both are sent in one ACTION_SEND_MULTIPLE, in opening order.
        var many = screen.started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        List<Uri> uris = many.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("A", read(uris.get(0), screen));
        assertEquals("B", read(uris.get(1), screen));
        assertEquals(2, many.getClipData().getItemCount());
    }

    @Test
    public void printsPdfOnly() throws Exception {
        var screen = new Screen(null);
        screen.open(file("a.txt", "text"));
        // A text file is refused; the upper-case .PDF extension is still accepted for printing.
        assertEquals("失败：请先转换为 PDF 再打印。", screen.press("打印"));
        screen.open(file("Report.PDF", "%PDF-1.4"));
        assertEquals("已打开打印。", screen.press("打印"));
    }

    @Test
    public void reportsUnknownOperationsAndEmptyShares() throws Exception {
        var screen = new Screen(null);
        var operations = new FileOperations(screen.activity);
        var output = file("a.txt", "text");
        // An unknown operation still consumes the handed file and reports an error.
        operations.finish("id", "a.txt", output, "rename", "{}");
        screen.settle();
        assertEquals("未知文件操作。", new JSONObject(operations.take("id")).getString("error"));
        assertFalse(output.exists());
        // An outcome can be taken only once; the second take returns an empty string.
        assertEquals("", operations.take("id"));

        // Sharing an empty list yields an error outcome, not an exception.
        operations.shareMany("many", List.of(), List.of());
        screen.settle();
        assertTrue(new JSONObject(operations.take("many")).has("error"));
    }

    @Test
    public void convertsPictureToJpegAndExportsIt() throws Exception {
        var screen = new Screen(null);
        var picture = folder.newFile("icon.png");
        // The app icon is copied out of the source tree, so the test needs the project directory
        // as its working directory.
        Files.copy(new File("src/main/res/drawable/app_icon.png").toPath(), picture.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        screen.open(picture);
        screen.press("转为 JPEG");
        var picker = screen.started();
        assertEquals("icon.jpg", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/jpeg", picker.getType());
        var jpeg = folder.newFile("icon.jpg");
        screen.answer(picker, jpeg);
        var bytes = Files.readAllBytes(jpeg.toPath());
        // A JPEG file starts with the bytes FF D8.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{bytes[0], bytes[1]});
        assertEquals(48, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());

        screen.open(file("a.txt", "not a picture"));
        // A text file cannot be decoded, so conversion fails before any picker opens.
        assertEquals("无法转换为 JPEG。", screen.press("转为 JPEG"));
    }

    @Test
    public void shortcutStartsInTheOpenPicker() {
        var screen = new Screen(new Intent(MainActivity.ACTION_OPEN_DOCUMENT));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, screen.started().getAction());
    }

    @Test
    public void destroyDropsThePendingExport() throws Exception {
        var screen = new Screen(null);
        screen.open(file("a.txt", "text"));
        screen.press("另存为");
        // Destroying the activity while the export picker is open must leave no draft- files in
        // the cache.
        screen.controller.pause().stop().destroy();
        assertEquals(0, screen.activity.getCacheDir().list((dir, name) -> name.startsWith("draft-")).length);
    }
}
