/*
 * Checks the size of a remote PDF on a background thread and, when it is under 1 MB, loads it into
 * a WebView through a bundled asset page that receives the PDF URL as its query string. The worker
 * thread only opens a connection to read the content length. The load itself is sent back through
 * a Handler bound to the calling thread's Looper, so loadPdf is meant to be called from the UI
 * thread, where loadUrl must run.
 */
package com.fenridor.yyf.plugin.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.elvishew.xlog.XLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;

public class WebViewUtil {

    /**
     * 打印文件大小，小于1M时返回true
     */
    private static boolean formatFileSize(int value) {
        // "#.00" always prints two decimals and drops a leading zero, so 512 gives "512.00" and
        // 0.5 would give ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        if (value == 0) {
            return false;
        }
        String fileSizeString = "";
        if (value < 1024) {
            fileSizeString = df.format((double) value) + "B";
        } else if (value < 1048576) {
            fileSizeString = df.format((double) value / 1024) + "KB";
        } else if (value < 1073741824) {
            fileSizeString = df.format((double) value / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) value / 1073741824) + "GB";
        }
        XLog.e("fileSize", "文件大小：" + fileSizeString);
        // Only the 1 MB bound decides the result; for example, 524288 logs "512.00KB" and returns
        // true. A content length of -1, which HttpURLConnection reports when the length is
        // unknown, takes the bytes branch and also returns true.
        return value < 1048576;
    }

    /**
     * 加载pdf
     */
    public static void loadPdf(WebView webView, String pdf_path) {
        if (TextUtils.isEmpty(pdf_path)) {
            return;
        }
        final Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The PDF URL is appended unencoded as the entire query string of the asset page.
                String urlString = "file:///android_asset/html/show_pdf.html?" + pdf_path;
                XLog.e("newUrl", urlString);
                webView.loadUrl(urlString);
            }
        };

        if (pdf_path == null) {
            return;
        }
        if (pdf_path.length() == 0) {
            return;
        }
        URL url = null;
        try {
            url = new URL(pdf_path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return;
        }
        final URL finalUrl = url;
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) finalUrl.openConnection();
                    // Asks for an uncompressed response so the content length reflects the real
                    // file size.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    //返回的文件大小
                    // conn.getContentLength()是网页文件的长度，网页被gzip压缩过之后，这个值是压缩过之后的大小(不准确，会和真实文件大小相差比较大)。
                    int fileSize = conn.getContentLength();
                    Bundle bundle = new Bundle();
                    if (formatFileSize(fileSize)) {
                        // The empty bundle carries nothing; the message only signals handleMessage
                        // to load.
                        Message message = handler.obtainMessage();
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else {
                        XLog.e("fileSize", "文件超过1M不显示");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };
        // A plain thread keeps the network access off the caller's thread.
        Thread thread = new Thread(runnable);
        thread.start();
    }

}
