/*
 * A WebChromeClient that sends page file-chooser requests down one of two paths. If the
 * face-verify SDK singleton recognises the chooser, the WebView, callback and parameters are saved
 * and the activity is asked for camera and record permission; enterOldModeFaceVerify later hands
 * that saved state back to the SDK. Any other chooser goes to PhotoHelper's video or photo dialog.
 * WebView permission requests are stored and granted in enterWillFaceVerify only when the SDK
 * recognises their origin. JavaScript confirms are accepted automatically, and a page title can
 * replace an empty fixed title.
 */
package com.fenridor.yyf.plugin.browser.tencent_client;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenridor.yyf.plugin.browser.WebViewActivity;
import com.fenridor.yyf.plugin.browser.photo.PhotoHelper;

import java.util.Arrays;

public class H5FaceWebChromeClient extends WebChromeClient {

    /**
     * The latest permission request whose origin was non-null, kept until enterWillFaceVerify
     * decides on it.
     */
    private PermissionRequest request;
    //针对5.0以上版本录制视频需要保存的参数
    /**
     * 上传文件回调
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Saved together with webView and filePathCallback only on the face-verify chooser path, and
     * read back by enterOldModeFaceVerify.
     */
    private FileChooserParams fileChooserParams;
    private WebView webView;

    private WebViewActivity activity;
    private TextView tvTitle;
    /**
     * While this fixed title is non-empty, page titles are ignored.
     */
    private String title;

    public H5FaceWebChromeClient(WebViewActivity activity, TextView tvTitle, String title) {
        this.activity = activity;
        this.tvTitle = tvTitle;
        this.title = title;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]>
            filePathCallback, FileChooserParams fileChooserParams) {

        if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(webView, fileChooserParams, null)) {
            this.webView = webView;
            this.filePathCallback = filePathCallback;
            this.fileChooserParams = fileChooserParams;
            WBH5FaceVerifySDK.getInstance().setmUploadCallbackAboveL(filePathCallback);
            if(activity!=null) activity.requestCameraAndRecordPermission(true);
            // Returning true tells the WebView that the app will deliver the chosen files through
            // filePathCallback itself.
            return true;
        }


        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        PhotoHelper.get().setUploadFileCallback(filePathCallback);
        if (Arrays.asList(acceptTypes).contains("video/*")) {
            PhotoHelper.get().showVideoDialog();
        } else {
            PhotoHelper.get().showDialog();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Every confirm() resolves as accepted, and returning true means the WebView shows no
        // dialog of its own.
        result.confirm();
        return true;
    }

    public void enterWillFaceVerify() {
        // A recognised origin gets every resource it asked for. With no stored request, the page
        // goes back one step if it can.
        if (request != null && request.getOrigin() != null) {
            if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(request.getOrigin().toString())) {
                request.grant(request.getResources());
                request.getOrigin();
            }

        } else if (request == null) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            }
        }
    }

    public boolean enterOldModeFaceVerify() {

        // Uses the state saved in onShowFileChooser; those fields are still null if no face-verify
        // chooser has arrived yet.
        if (WBH5FaceVerifySDK.getInstance().recordVideoForApi21(webView, filePathCallback, activity, fileChooserParams)) {
            return true;
        }
        return false;
    }

    public void onDestroy() {
        // Later permission and chooser callbacks check activity for null, so after this call they
        // skip asking for permission.
        activity = null;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // For example, "Loading" is ignored, while a title containing any ideograph from U+4E00 to
        // U+9FA5 is shown.
        if(TextUtils.isEmpty(this.title)&&tvTitle!=null&&title!=null&& containsChinese(title)){
            tvTitle.setText(title);
        }
    }

    public static boolean containsChinese(String source) {
        // matches() must cover the whole string, so the surrounding .* let the ideograph appear
        // anywhere.
        String regex = ".*[\\u4e00-\\u9fa5].*";
        return source.matches(regex);
    }


    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A request with a null origin is neither stored nor answered here.
        if (request != null && request.getOrigin() != null) {
            this.request = request;
            if(activity!=null) activity.requestCameraAndRecordPermission(false);
        }

    }

}
