/*
 * Downloads a video from a URL through DownloadManagerHelper and tells the user the outcome. The
 * single instance from get() must first get an Activity through registerHelper, which also creates
 * the download helper. saveVideo then stores the URL and a file name and asks for storage
 * permission; the allow callback starts the download. Download results are posted to the UI thread
 * and, depending on toastType, send a broadcast ("1") or show a toast. unRegisterHelper releases
 * the helper's receiver.
 */
package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fenridor.uniplugin.permission.AbsPermissionCallback;
import com.fenridor.yyf.plugin.browser.download.DownloadCallback;
import com.fenridor.yyf.plugin.browser.download.DownloadManagerHelper;
import com.fenridor.yyf.plugin.browser.photo.PermissionHelper;

/**
 * 用于视频保存到相册。
 */

public class SaveVideoHelper {

    private static SaveVideoHelper helper;

    public String toastType = "";
    private String urlTemp = "";
    private String finalFileNameTemp = "";
    private long downloadId;
    //下载管理
    private DownloadManagerHelper downloadHelper;
    //上下文对象
    private Activity context;

    //单例模式
    public static SaveVideoHelper get() {
        if (helper == null) {
            synchronized (SaveVideoHelper.class) {
                if (helper == null) {
                    helper = new SaveVideoHelper();
                }
            }
        }
        return helper;
    }

    public void registerHelper(final Activity context) {
        downloadHelper = new DownloadManagerHelper(context);
        this.context = context;
    }

    /**
     * 下载视频到相册。
     *
     * @param url 视频地址
     */
    public void saveVideo(final String url) {

        // The URL and name are kept in fields because the download starts later, from the
        // permission callback.
        urlTemp = url;

        String fileName = getFileName(url);
        // An empty name, such as one from a rejected segment, falls back to the current
        // milliseconds plus .mp4.
        if (TextUtils.isEmpty(fileName)) {
            finalFileNameTemp = System.currentTimeMillis() + ".mp4";
        } else {
            finalFileNameTemp = fileName;
        }

        PermissionHelper.checkWriteReadPermission((FragmentActivity) context, new AbsPermissionCallback() {
            @Override
            public void allow() {
                saveVideoHasPermission(SaveVideoHelper.this.context);
            }
        }, 101);
    }

    /**
     * 获取文件名称
     */
    private String getFileName(String url) {
        // String.split drops trailing empty strings, so a URL ending in a slash yields the segment
        // before it, and an empty url gives one empty segment and so an empty name.
        String[] split = url.split("/");
        if (split.length > 0) {
            String name = split[split.length - 1];
            String decoded = Uri.decode(name);
            // The check runs on the decoded segment, so encoded separators such as %2F are
            // rejected too. The raw segment is what gets returned, including any query string.
            if (decoded.contains("/") || decoded.contains("\\")
                    || ".".equals(decoded) || "..".equals(decoded)) {
                return "";
            }
            return name;
        }
        return "";
    }

    public void saveVideoHasPermission(final Activity context) {
        Toast.makeText(SaveVideoHelper.this.context, "下载中", Toast.LENGTH_LONG).show();
        // downloadHelper exists only after registerHelper has run.
        downloadId = downloadHelper.startDownload(urlTemp, finalFileNameTemp, new DownloadCallback() {
            @Override
            public void onSuccess(Uri uri) {
                // Each result is posted to the UI thread whichever thread reports it, so the
                // toasts and broadcasts run there.
                SaveVideoHelper.this.context.runOnUiThread(() -> {
                    if ("1".equals(toastType)) {
                        Intent intentToast = new Intent("cn.sellalix.xyf.sendToUniForLocal");
                        intentToast.putExtra("action", "toast");
                        intentToast.putExtra("type", "video");
                        intentToast.putExtra("result", "success");
                        SaveVideoHelper.this.context.sendBroadcast(intentToast);
                    } else {
                        showToast(context, "保存成功");
                    }
                });
            }

            @Override
            public void onPaused() {
                // A pause always shows a toast, whatever toastType is.
                SaveVideoHelper.this.context.runOnUiThread(() -> {
                    Toast.makeText(SaveVideoHelper.this.context, "下载已暂停", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                SaveVideoHelper.this.context.runOnUiThread(() -> {
                    if ("1".equals(toastType)) {
                        Intent intentToast = new Intent("cn.sellalix.xyf.sendToUniForLocal");
                        intentToast.putExtra("action", "toast");
                        intentToast.putExtra("type", "video");
                        intentToast.putExtra("result", "fail");
                        SaveVideoHelper.this.context.sendBroadcast(intentToast);
                    } else {
                        showToast(context, "保存失败");
                    }
                });
            }
        });
    }

    //提示方式
    public void setToastType(String type) {
        toastType = type;
    }

    public void unRegisterHelper() {
        // This needs registerHelper to have run first, since downloadHelper is created there.
        downloadHelper.unregisterReceiver();
    }

    private static void showToast(final Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

}
