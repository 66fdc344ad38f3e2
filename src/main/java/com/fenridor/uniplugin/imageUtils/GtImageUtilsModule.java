/*
 * Exposes to JavaScript a compressor that takes a Base64 image, optionally with a data: URL
 * prefix, and decodes it to a timestamped file in the app's external files directory. That file
 * goes to Luban with a 200 ignore threshold and the external cache directory as the target. On
 * success the output is decoded on an IO thread, JPEG-encoded to fit 120 KB by a quality search,
 * and Base64-encoded. The result is then sent on the main thread through the callback kept in a
 * field. Each failure answers with an empty string, and destroy disposes the pending Rx
 * subscription.
 */
package com.fenridor.uniplugin.imageUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.elvishew.xlog.XLog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.OnRenameListener;

/**
 * 原生图片库
 */
public class GtImageUtilsModule extends UniDestroyableModule {
    /**
     * Holds the callback of the latest call. A second call before the first answers replaces it,
     * so both answers reach the newer callback.
     */
    private UniJSCallback callback;
    /**
     * Only the latest subscription is kept, and destroy disposes that one.
     */
    private Disposable disposable;

    @UniJSMethod(uiThread = false)
    public void imageCompressWithBase64(String base64,UniJSCallback callback){
        XLog.i("gt-imageUtils-base64:" + base64);

        this.callback = callback;

        try {
            // The name is the current time in milliseconds, so two calls in the same millisecond
            // write the same file.
            File file = base64ToFile(base64, Calendar.getInstance().getTimeInMillis() + ".png", getContext());
            compressImage(file);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string is the module's answer for an image it cannot give.
            callback.invoke("");
        }
    }


    private void compressImage(File file) {
        // The decoded input is deleted once the result is answered.
        final File input = file;
        // Luban reports through the listener below, and launch starts the job.
        Luban.with(getContext())
                .load(file)
                .ignoreBy(200)
                .setTargetDir(getPath())
                .setRenameListener(new OnRenameListener() {
                    @Override
                    public String rename(String filePath) {
                        // Every output gets this one name in the cache directory, so each
                        // compression overwrites the previous output file.
                        return "compress_image.jpg";
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int index, final File file) {
                        // Decoding and the quality search run on the IO scheduler, and the answer
                        // is delivered on the main thread.
                        disposable = Single.create(new SingleOnSubscribe<Map>() {
                            @Override
                            public void subscribe(@NonNull SingleEmitter<Map> emitter) throws Exception {
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                Map<String,Object> map = new HashMap<>();
                                map.put("bitmap",bitmap);
                                // The limit is 120 * 1024 = 122,880 bytes. A null bitmap from a
                                // failed decode gives an empty array, which encodes to "".
                                map.put("image",base64Encode2String(compressByQuality(bitmap, 120 * 1024L)));
                                emitter.onSuccess(map);
                            }
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new BiConsumer<Map, Throwable>() {
                                    @Override
                                    public void accept(Map map, Throwable throwable) throws Exception {
                                        // On error map is null, and the JS callback gets an
                                        // empty string.
                                        input.delete();
                                        if (map != null){
                                            XLog.i("压缩成功-base64:" + map.get("image"));
                                            callback.invoke(map.get("image"));
                                        } else {
                                            callback.invoke("");
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(int index, Throwable e) {
                        input.delete();
                        callback.invoke("");
                    }
                }).launch();
    }



    public static File base64ToFile(String base64,String pictureName,Context context){
        // Keeps only the text after the first comma. Input without a comma throws here, and the
        // caller answers "".
        if(base64.startsWith("data:") ){//data:image/jpeg;base64,*(base64编码)
            String[] parts = base64.split(",");
            base64 = parts[1];
        }

        // Invalid Base64 throws IllegalArgumentException, and a failed write an unchecked
        // exception; the caller catches both.
        byte[] decode = Base64.decode(base64, Base64.DEFAULT);
        File path = new File(context.getExternalFilesDir(null), pictureName);
        try(FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(decode);
            fos.flush();
        }catch (IOException e){
          e.printStackTrace();
          throw new IllegalStateException(e);
        }
        return path;
    }

    private String getPath() {
        // Concatenating the File gives its path with a trailing slash, and mkdirs makes sure the
        // Luban target directory exists.
        String path = getContext().getExternalCacheDir() + "/";
        File file = new File(path);
        file.mkdirs();
        return path;
    }

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    /**
     * Only the Rx step is disposed, so a result still pending is never delivered to JavaScript.
     */
    @Override
    public void destroy() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    private static boolean isEmptyBitmap(Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    public static byte[] compressByQuality(final Bitmap src, final long maxByteSize){
        return compressByQuality(src, maxByteSize, false);
    }

    /**
     * Null or empty input gives "", and NO_WRAP keeps the output on one line.
     */
    public static String base64Encode2String(byte[] input) {
        if (input == null || input.length == 0) return "";
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static byte[] compressByQuality(final Bitmap src,
                                           final long maxByteSize,
                                           final boolean recycle) {
        // A null or zero-sized bitmap, or a limit of zero or less, gives an empty array.
        if (isEmptyBitmap(src) || maxByteSize <= 0) return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Fast path: if quality 100 already fits the limit, those bytes are used as they are.
        src.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes;
        if (baos.size() <= maxByteSize) {
            bytes = baos.toByteArray();
        } else {
            baos.reset();
            // If even quality 0 reaches the limit, no quality can fit, so the quality-0 bytes are
            // returned although they exceed it.
            src.compress(Bitmap.CompressFormat.JPEG, 0, baos);
            if (baos.size() >= maxByteSize) {
                bytes = baos.toByteArray();
            } else {
                // find the best quality using binary search
                int st = 0;
                int end = 100;
                int mid = 0;
                // Binary search over quality 0..100. For example, if 120 KB falls between q=50 and
                // q=51, end settles on 50.
                while (st <= end) {
                    mid = (st + end) / 2;
                    baos.reset();
                    src.compress(Bitmap.CompressFormat.JPEG, mid, baos);
                    int len = baos.size();
                    // An exact size match stops the search, leaving that output in baos.
                    if (len == maxByteSize) {
                        break;
                    } else if (len > maxByteSize) {
                        end = mid - 1;
                    } else {
                        st = mid + 1;
                    }
                }
                // If the last step lowered end, baos holds an output that was too large, so it is
                // re-encoded at end, the highest quality that fits.
                if (end == mid - 1) {
                    baos.reset();
                    src.compress(Bitmap.CompressFormat.JPEG, end, baos);
                }
                bytes = baos.toByteArray();
            }
        }
        // The one-argument overload passes false, so the caller's bitmap stays usable.
        if (recycle && !src.isRecycled()) src.recycle();
        return bytes;
    }




}
