/*
 * Queues downloads with the system DownloadManager into the public Movies directory and reports
 * each outcome to the callback given at start. startDownload stores the callback under the
 * download id and registers one shared completion receiver; the receiver looks the id up and
 * checkStatus queries its row and chooses the callback. A callback is kept until success, failure
 * or a missing row; unregisterReceiver drops the receiver and every pending callback, and must be
 * called before the activity is destroyed, since the receiver is registered on it.
 */
package com.fenridor.yyf.plugin.browser.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过系统 DownloadManager 下载文件到公共视频目录，并在下载完成广播中回调结果。
 */
public class DownloadManagerHelper {

    private final Activity context;
    private final DownloadManager downloadManager;
    /**
     * Pending callbacks keyed by download id; only ids present here ever get a callback.
     */
    private final Map<Long, DownloadCallback> callbacks = new HashMap<>();
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, and completions of downloads not started here find no
            // callback and are ignored.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadCallback callback = callbacks.get(id);
            if (callback != null) {
                checkStatus(id, callback);
            }
        }
    };

    public DownloadManagerHelper(Activity context) {
        this.context = context;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 开始下载
     *
     * @param url      下载地址
     * @param fileName 保存的文件名
     * @param callback 结果回调
     * @return 下载任务 id
     */
    public long startDownload(String url, String fileName, DownloadCallback callback) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, fileName);
        long id = downloadManager.enqueue(request);
        callbacks.put(id, callback);
        // Called after every enqueue; it returns at once once the receiver is registered.
        registerReceiver();
        return id;
    }

    private void registerReceiver() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The broadcast comes from the system download provider, another app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The exported flag lets the download provider's broadcast reach this receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    /**
     * 查询下载状态并回调；完成或失败后不再跟踪该任务
     */
    private void checkStatus(long id, DownloadCallback callback) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        // A missing row is reported as a failure with ERROR_UNKNOWN and the id stops being
        // tracked.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            callbacks.remove(id);
            callback.onFailure(DownloadManager.ERROR_UNKNOWN, "下载任务不存在");
            return;
        }
        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        // For a failed download the reason column holds its error code, which is passed on to
        // onFailure.
        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        cursor.close();
        // Success and failure remove the id, a paused download stays tracked so a later broadcast
        // can still reach its callback, and pending or running statuses call nothing.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            callbacks.remove(id);
            // A null local URI is passed on as a null Uri.
            callback.onSuccess(localUri == null ? null : Uri.parse(localUri));
        } else if (status == DownloadManager.STATUS_PAUSED) {
            callback.onPaused();
        } else if (status == DownloadManager.STATUS_FAILED) {
            callbacks.remove(id);
            callback.onFailure(reason, "下载失败");
        }
    }

    /**
     * 注销下载完成广播
     */
    public void unregisterReceiver() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        // Pending callbacks are cleared even when no receiver was registered; downloads already
        // queued keep running in DownloadManager but no longer report back here.
        callbacks.clear();
    }
}
