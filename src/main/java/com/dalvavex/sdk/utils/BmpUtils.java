/*
 * Moves pixels between packed ARGB ints and the engine's byte-per-channel R, G, B order, and turns
 * NV21 preview frames into upright Bitmaps with integer arithmetic.
 */
package com.dalvavex.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Conversions between camera frames, Bitmaps and the engine's RGB buffers (three bytes a pixel).
 */
public class BmpUtils {

    public static byte[] bmpToRGBBuf(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is dropped and the byte cast keeps the low 8 bits, so 0xFF112233 becomes 0x11,
            // 0x22, 0x33.
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        return rgb;
    }

    public static byte[] rgbBufToJpeg(byte[] rgb, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // & 0xff undoes Java's signed bytes, and alpha is set opaque.
            pixels[i] = 0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8 | (rgb[i * 3 + 2] & 0xff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; rgb must hold at least w*h*3 bytes.
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A camera preview frame (NV21) as a Bitmap, turned clockwise by rotation degrees so the face
     * stands upright.
     */
    public static Bitmap nv21ToBmp(byte[] nv21, int w, int h, int rotation) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // NV21 keeps w*h luma bytes, then one interleaved V,U row per two pixel rows; example:
            // w 640, h 480, y 5 gives 307200 + 2*640 = 308480.
            int uv = w * h + (y >> 1) * w;
            for (int x = 0; x < w; x++) {
                int luma = Math.max(0, (nv21[y * w + x] & 0xff) - 16) * 1192;
                // x & ~1 makes neighbouring pixels share one pair; V comes before U in NV21.
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp(luma + 1634 * v);
                int g = clamp(luma - 833 * v - 400 * u);
                int b = clamp(luma + 2066 * u);
                pixels[y * w + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // For 90 or 270 the returned Bitmap has width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
    }

    private static int clamp(int value) {
        // The sums carry 10 fraction bits: limiting to 0..262143 and shifting by 10 leaves 0..255.
        return Math.min(262143, Math.max(0, value)) >> 10;
    }
}
