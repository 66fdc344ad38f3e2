/*
 * Saves a Base64-encoded image as a JPEG in the public Pictures directory and tells the user the
 * outcome. saveImage parks the data in base64Temp and asks for storage permission. Once allowed,
 * saveImageHasPermission decodes the data to a Bitmap, save writes it after clearing any old file
 * and creating the folder, and a media scan broadcast announces the new file. toastType, set
 * beforehand through setToastType, picks the notice: "1" sends a broadcast with result success or
 * fail, and any other value shows a toast. Both fields are static and shared, so a later call
 * overwrites pending data.
 */
package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fenridor.uniplugin.permission.AbsPermissionCallback;
import com.fenridor.yyf.plugin.browser.photo.PermissionHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 用于图片保存到相册。
 */
public class SaveImageHelper {
    /**
     * Holds the data between saveImage and the permission grant; saveImageHasPermission reads
     * whatever it holds at that moment.
     */
    public static String base64Temp = "";

    public static String toastType = "";

    /**
     * 将Base64位编码图片数据转换为Bitmap
     */
    private static Bitmap base64ToBitmap(String imageData) {
        byte[] decode;
        try {
            // Malformed Base64 throws IllegalArgumentException, which becomes null here so the
            // caller reports a failed save.
            decode = Base64.decode(imageData, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Returns null when the text or the bytes are not an image; save then returns false
        // without writing.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        return bitmap;
    }


    /**
     * 创建文件前调用，如果文件存在删除，创建保存文件的目录。
     */
    private static boolean createFileByDeleteOldFile(final File file) {
        if (file == null) {
            return false;
        }
        // 文件存在并且删除失败返回false
        if (file.exists() && !file.delete()) {
            return false;
        }
        // 创建目录失败返回false
        if (!createOrExistsDir(file.getParentFile())) {
            return false;
        }

        // File对象的createNewFile方法是在磁盘上创建File对象对应的文件，
        // 但是有一个条件，就是File对象的父目录必须存在，否则抛IOException
        boolean res = false;

        try {
            res = file.createNewFile();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean createOrExistsDir(final File file) {
        // True when the directory already exists or mkdirs creates it; a plain file at that path
        // makes it false.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }


    //判斷是否是空的BitMap
    private static boolean isEmptyBitmap(final Bitmap src) {
        return src == null || src.getWidth() == 0 || src.getHeight() == 0;
    }

    // 保存图片
    private static boolean save(final Bitmap src, final File file, Bitmap.CompressFormat format, boolean recycle) {
        boolean res = false;
        if (isEmptyBitmap(src)) return false;
        // 创建文件失败返回false
        if (!createFileByDeleteOldFile(file)) return false;
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));

            // 100 is the highest quality. The bitmap is recycled only when the caller asks, and
            // saveImageToGallery passes false.
            res = src.compress(format, 100, os);
            if (recycle && !src.isRecycled()) src.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Close flushes the buffered bytes, so a failure here may leave the file
                    // incomplete and counts as a failed save.
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * 保存图片到相册。
     *
     * @param activity 上下文
     * @param base64   Base64编码图片数据
     */
    public static void saveImage(final Activity activity, final String base64) {
        base64Temp = base64;
        // Saving waits for the permission callback, which reads base64Temp rather than the
        // parameter.
        PermissionHelper.checkWriteReadPermission((FragmentActivity) activity, new AbsPermissionCallback() {
            @Override
            public void allow() {
                saveImageHasPermission(activity);
            }
        }, 100);
    }


    // 有权限保存图片
    public static void saveImageHasPermission(final Activity activity) {
        Bitmap bitmap = base64ToBitmap(base64Temp);
        saveImageToGallery(activity, bitmap);
    }

    /**
     * 保存图片并通知图库更新
     */
    private static void saveImageToGallery(final Activity activity, final Bitmap bm) {
        try {
            // 获取系统时间，作为文件名称
            String fileName = "DemoPay" + System.currentTimeMillis() + ".jpg";
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);
            // Any false from save becomes an exception, including a null bitmap from bad data, so
            // the catch block sends the failure notice.
            if (!save(bm, file, Bitmap.CompressFormat.JPEG, false)) throw new IOException("保存失败");
            // 通知相册更新
            Intent intent = new Intent();
            // The broadcast asks the media scanner to index the new file so gallery apps list it.
            intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            activity.sendBroadcast(intent);
            Log.e(">>>toastType", toastType);
            if ("1".equals(toastType)) {
                Intent intentToast = new Intent("cn.sellalix.xyf.sendToUniForLocal");
                intentToast.putExtra("action", "toast");
                intentToast.putExtra("type", "image");
                intentToast.putExtra("result", "success");
                activity.sendBroadcast(intentToast);
            } else {
                showToast(activity, "保存成功");
            }

        } catch (Exception e) {
            if ("1".equals(toastType)) {
                Intent intentToast = new Intent("cn.sellalix.xyf.sendToUniForLocal");
                intentToast.putExtra("action", "toast");
                intentToast.putExtra("type", "image");
                intentToast.putExtra("result", "fail");
                activity.sendBroadcast(intentToast);
            } else {
                showToast(activity, "保存失败");
            }
        }

    }

    //提示方式
    public static void setToastType(String type) {
        toastType = type;
    }

    private static void showToast(final Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
