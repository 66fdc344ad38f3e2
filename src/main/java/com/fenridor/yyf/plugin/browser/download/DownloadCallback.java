package com.fenridor.yyf.plugin.browser.download;

import android.net.Uri;

/**
 * 下载结果回调
 */
public interface DownloadCallback {

    /**
     * 下载完成
     *
     * @param uri 下载后的本地文件
     */
    void onSuccess(Uri uri);

    /**
     * 下载暂停
     */
    void onPaused();

    /**
     * 下载失败
     *
     * @param statusCode DownloadManager 给出的原因码
     * @param error_msg  失败说明
     */
    void onFailure(int statusCode, String error_msg);
}
