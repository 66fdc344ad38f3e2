/*
 * Checks GtImageUtilsModule's base64 image compression end to end through the host, and its
 * quality search directly. photo builds a reproducible, noisy image that JPEG cannot shrink much,
 * and jpeg encodes a bitmap at a given quality. compress calls the module method with a callback
 * and polls the main looper until an answer arrives. The tests expect a decodable JPEG of at most
 * 120 KB, an empty answer for bad input, and compressByQuality returning exactly the encoder's
 * bytes for the quality it chooses.
 */
package com.fenridor.uniplugin.imageUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniHostActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GtImageUtilsModuleTest {

    /** A photo-like image: gradients with grain. */
    static Bitmap photo(int w, int h) {
        // A fixed seed gives the same pixels every time, so sizes compared across calls stay
        // stable.
        Random random = new Random(7);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int grain = random.nextInt(48);
                // Each channel is a gradient below 200 plus grain below 48. For example, red at x
                // = w/2 is 100 plus grain. The grain keeps the JPEG output large.
                pixels[y * w + x] = Color.rgb((x * 200 / w + grain) & 0xFF, (y * 200 / h + grain) & 0xFF,
                        ((x + y) * 100 / (w + h) + grain) & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    static String compress(UniHostActivity host, String base64, int tries) throws InterruptedException {
        String[] answer = new String[1];
        // The single argument is sent as a JSON array string, the form that callModuleMethod
        // takes.
        host.callModuleMethod("GtImageUtils", "imageCompressWithBase64", JSON.toJSONString(new Object[]{base64}),
                new UniJSCallback() {
                    public void invoke(Object data) { answer[0] = (String) data; }
                    public void invokeAndKeepAlive(Object data) { answer[0] = (String) data; }
                });
        // The answer may arrive later, so each try idles the looper and sleeps 50 ms; 600 tries
        // allow about 30 s.
        for (int i = 0; i < tries && answer[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return answer[0];
    }

    @Test
    public void compressesBase64ImageThroughHost() throws Exception {
        UniHostActivity host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        byte[] large = jpeg(photo(1200, 900), 100);
        // The input must start above 200 KB so that the 120 KB limit below forces real
        // compression.
        assertTrue(large.length > 200 * 1024);
        String base64 = Base64.encodeToString(large, Base64.NO_WRAP);

        // Input with and without a data-URL prefix must both work.
        for (String input : new String[]{base64, "data:image/jpeg;base64," + base64}) {
            String answer = compress(host, input, 600);
            assertNotNull(answer);
            byte[] out = Base64.decode(answer, Base64.DEFAULT);
            assertTrue(out.length > 0 && out.length <= 120 * 1024);
            // FF D8 is the JPEG start-of-image marker, so the answer is a JPEG.
            assertEquals((byte) 0xFF, out[0]);
            assertEquals((byte) 0xD8, out[1]);
            Bitmap decoded = BitmapFactory.decodeByteArray(out, 0, out.length);
            assertTrue(decoded.getWidth() > 0 && decoded.getHeight() > 0);
        }

        // invalid base64: an empty answer, no crash
        assertEquals("", compress(host, "@@ not base64 @@", 2));
    }

    @Test
    public void compressByQualityBranches() {
        Bitmap bitmap = photo(300, 200);
        byte[] best = jpeg(bitmap, 100);
        byte[] worst = jpeg(bitmap, 0);
        // fits at 100
        assertArrayEquals(best, GtImageUtilsModule.compressByQuality(bitmap, best.length));
        // even quality 0 is too large: the quality-0 output
        assertArrayEquals(worst, GtImageUtilsModule.compressByQuality(bitmap, worst.length));
        // binary search: the highest quality that fits, also when the next one is just over
        byte[] fit = jpeg(bitmap, 50);
        assertTrue(jpeg(bitmap, 51).length > fit.length + 1);
        // Quality 51 is first shown to exceed the limit, so 50 is the highest quality that fits. A
        // search that settled below the boundary would return a lower quality's bytes and fail
        // this check.
        assertArrayEquals(fit, GtImageUtilsModule.compressByQuality(bitmap, fit.length + 1));
        // A null bitmap is expected to give an empty array, not an exception.
        assertEquals(0, GtImageUtilsModule.compressByQuality(null, 100).length);
    }
}
