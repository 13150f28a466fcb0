/*
 * Re-encodes an image file as a JPEG at quality 92 and returns false when decoding or writing
 * fails. On Android 9 and later, ImageDecoder decodes into software memory and shrinks images
 * above 16,000,000 pixels. Older versions use BitmapFactory at full size.
 */
package com.lannevex.auroraprimeoffice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class SystemImageDecoder {
    private static final long MAX_OUTPUT_PIXELS = 16_000_000L;
    private static final int JPEG_QUALITY = 92;

    private SystemImageDecoder() {}

    static boolean decodeToJpeg(File source, File destination) {
        Bitmap bitmap = decode(source);
        if (bitmap == null) {
            return false;
        }
        // The destination is truncated rather than appended to; recycle in finally runs only after
        // compress has finished.
        try (OutputStream output = new FileOutputStream(destination, false)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        } catch (IOException ignored) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    private static Bitmap decode(File source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return ImageDecoder.decodeBitmap(ImageDecoder.createSource(source), (decoder, info, ignored) -> {
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    long pixels = (long) width * height;
                    // Scale down so the decoded image stays within the pixel budget
                    if (pixels > MAX_OUTPUT_PIXELS) {
                        // Example: 8000×4000 is 32,000,000 pixels, so scale = √0.5 ≈ 0.7071,
                        // giving 5656×2828 = 15,995,168 pixels; the square root shrinks both sides
                        // by the same factor, so the aspect ratio holds.
                        double scale = Math.sqrt(MAX_OUTPUT_PIXELS / (double) pixels);
                        decoder.setTargetSize(Math.max(1, (int) (width * scale)),
                                Math.max(1, (int) (height * scale)));
                    }
                });
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(source.getPath());
    }
}
