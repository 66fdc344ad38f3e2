/*
 * A process-wide singleton that holds one pending WebView file-chooser callback from the start of
 * a video capture until its result arrives. isTencentH5FaceVerify decides whether a request
 * belongs to the service, recordVideoForApi21 stores the callback and launches the camera with
 * request code 17, and receiveH5FaceVerifyResult hands the video or null to the page and clears
 * the callback. Only one capture can be pending, because starting a new one replaces the stored
 * callback.
 */
package com.fenridor.yyf.plugin.browser.tencent_client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 腾讯云 H5 人脸核身的 WebView 接入：识别核身服务的页面与录像请求，
 * 用前置摄像头录像（请求码 17），把录好的视频交回页面的文件选择回调。
 */
public class WBH5FaceVerifySDK {

    /**
     * 录像的请求码，WebViewActivity.onActivityResult 按它转回 receiveH5FaceVerifyResult
     */
    public static final int VIDEO_REQUEST = 17;
    /**
     * 人脸核身服务的域名
     */
    private static final String[] FACE_VERIFY_HOSTS = {"kyc.qcloud.com", "kyc1.qcloud.com"};

    private static WBH5FaceVerifySDK instance;
    /**
     * The pending chooser callback; it is set by recordVideoForApi21 or the setter and cleared
     * once a result is delivered.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    private WBH5FaceVerifySDK() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized WBH5FaceVerifySDK getInstance() {
        if (instance == null) {
            instance = new WBH5FaceVerifySDK();
        }
        return instance;
    }

    /**
     * 核身页面需要的 WebView 设置：脚本、存储，页面内视频无需手势即可播放
     */
    public void setWebViewSettings(WebView webView, Context context) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * 文件选择是否为核身页面的录像请求：页面属于核身服务，且要的是视频
     */
    public boolean isTencentH5FaceVerify(WebView webView, WebChromeClient.FileChooserParams fileChooserParams, String acceptType) {
        if (webView == null || !isTencentH5FaceVerify(webView.getUrl())) {
            return false;
        }
        // Without params the single acceptType is used; a null acceptType gives an array with one
        // null entry, which the loop skips, so the result is false.
        String[] acceptTypes = fileChooserParams != null ? fileChooserParams.getAcceptTypes() : new String[]{acceptType};
        if (acceptTypes == null) {
            return false;
        }
        for (String type : acceptTypes) {
            if (type != null && type.contains("video")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 网页权限请求的来源（或页面地址）是否为核身服务
     */
    public boolean isTencentH5FaceVerify(String origin) {
        if (TextUtils.isEmpty(origin)) {
            return false;
        }
        // A string without a scheme, such as a bare host, parses as relative and has no host, so
        // it returns false.
        String host = Uri.parse(origin).getHost();
        if (host == null) {
            return false;
        }
        for (String faceHost : FACE_VERIFY_HOSTS) {
            // Hosts are compared case-insensitively, and the suffix check includes the dot:
            // a.kyc.qcloud.com matches, notkyc.qcloud.com does not.
            if (host.equalsIgnoreCase(faceHost) || host.toLowerCase().endsWith("." + faceHost)) {
                return true;
            }
        }
        return false;
    }

    public void setmUploadCallbackAboveL(ValueCallback<Uri[]> uploadCallbackAboveL) {
        this.mUploadCallbackAboveL = uploadCallbackAboveL;
    }

    /**
     * 用前置摄像头录像，结果由 receiveH5FaceVerifyResult 交回页面
     *
     * @return 录像已启动
     */
    public boolean recordVideoForApi21(WebView webView, ValueCallback<Uri[]> filePathCallback, Activity activity, WebChromeClient.FileChooserParams fileChooserParams) {
        if (activity == null || filePathCallback == null) {
            return false;
        }
        // Stored before the launch so that either result path finds it, including the immediate
        // one in the catch below.
        mUploadCallbackAboveL = filePathCallback;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 前置摄像头（各厂商相机识别的参数不同）
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        try {
            activity.startActivityForResult(intent, VIDEO_REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            // 没有可录像的相机，页面收到空结果
            receiveH5FaceVerifyResult(VIDEO_REQUEST, Activity.RESULT_CANCELED, null);
            return false;
        }
    }

    /**
     * 录像结果交回页面：录好的视频，取消时为 null
     */
    public boolean receiveH5FaceVerifyResult(int requestCode, int resultCode, Intent data) {
        // False for other request codes, so the caller can handle them itself, and also when no
        // callback is pending.
        if (requestCode != VIDEO_REQUEST || mUploadCallbackAboveL == null) {
            return false;
        }
        // Cancellation, missing data or data without a Uri all reach the page as null, which the
        // WebView takes as no file chosen.
        Uri video = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        mUploadCallbackAboveL.onReceiveValue(video == null ? null : new Uri[]{video});
        // Cleared so that the page never gets a second answer for the same request.
        mUploadCallbackAboveL = null;
        return true;
    }
}
