/*
 * Gives a uni-app page JavaScript-callable methods that open a payment app link, an in-app web
 * page or a scheme URL, and sends results from launched screens back to the page. openInternalWeb
 * stores the page's callback in the static field and starts one of two WebView activities, chosen
 * by type. onActivityResult later turns request codes 1001, 1003 and 1004 into code and msg
 * objects and sends them through that callback. invokeAndKeepAlive is used, so one callback can
 * receive several results.
 */
package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.fenridor.yyf.plugin.browser.jy_faceauth.JYFaceWebViewActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class GtBrowserModule extends UniDestroyableModule {

    /**
     * Static, so only the callback from the latest openInternalWeb call gets activity results;
     * while it is null, onActivityResult answers nothing.
     */
    public static UniJSCallback callback;

    @UniJSMethod(uiThread = true)
    public void openAli(JSONObject options, UniJSCallback cb) {
        String aliUrl = options.getString("aliUrl");
        openAliUrl(aliUrl);
    }

    public void openAliUrl(String url) {
        boolean alipayInstalled = WebViewJSIntf.isAlipayInstalled(mUniSDKInstance.getContext());
        if (alipayInstalled) {
            // The URL arrives percent-encoded. It is decoded, then two fixed gateway prefixes are
            // cut off, so a gateway link that carries a scheme URL leaves only that scheme URL for
            // ACTION_VIEW. If decoding fails, the URL stays as received.
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = url.replace("https://openapi.alipay.com/gateway.do?", "");
            url = url.replace("https://ulink.alipay.com/?scheme=", "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mUniSDKInstance.getContext().startActivity(intent);
        } else {
            Toast.makeText(mUniSDKInstance.getContext(), "您还未安装支付宝APP", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    @UniJSMethod(uiThread = true)
    public void openInternalWeb(JSONObject options, UniJSCallback cb) {
        String url = options.getString("url");
        String title = options.getString("title");
        String type = options.getString("type");
        Boolean showHeader = options.getBoolean("showHeader");

        // This is stored before the url check, so even a call that fails replaces the earlier
        // callback, and a null cb clears it.
        callback = cb;

        // An empty or missing url is reported through cb at once, and nothing is launched.
        if (TextUtils.isEmpty(url)) {
            if (cb != null) {
                JSONObject callbackData = new JSONObject();
                callbackData.put("code", "fail");
                callbackData.put("msg", "url 不能为空");
                cb.invoke(callbackData);
            }
            return;
        }

        // Worked cases: type faceAuth opens JYFaceWebViewActivity for any url. doubleFaceAuth
        // opens it only when the url contains iserviceapi.com and opens WebViewActivity otherwise.
        // Any other or missing type opens WebViewActivity.
        boolean isFaceAuth = "faceAuth".equals(type);
        boolean isDoubleFaceAuth = "doubleFaceAuth".equals(type) && url.contains("iserviceapi.com");

        if (isFaceAuth || isDoubleFaceAuth) {
            // The instance context must be an Activity or the cast throws; showHeader is null when
            // the option is absent.
            JYFaceWebViewActivity.start2This((Activity) mUniSDKInstance.getContext(), url, title, type, showHeader);
        } else {
            WebViewActivity.start2This((Activity) mUniSDKInstance.getContext(), url, title, type, showHeader);
        }
    }

    public void openExternalWeb(JSONObject options, UniJSCallback cb) {
    }

    @UniJSMethod(uiThread = true)
    public void wxScheme(JSONObject options, UniJSCallback cb) {
        String wxScheme = options.getString("wxScheme");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wxScheme));
        // The page gets no callback whether this succeeds or not; when no app handles the scheme,
        // the exception is only printed.
        try {
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XLog.e("requestCode:" + requestCode);
        // No page asked for results (openInternalWeb not called, or called without a callback).
        if (callback == null) {
            return;
        }

        // Request codes other than these three are logged above and get no answer.
        if(requestCode == 1001){
            JSONObject callbackData = new JSONObject();

            // Only RESULT_OK counts as agreement; any other result code, including a cancel,
            // reports fail.
            if (resultCode == Activity.RESULT_OK) {
                callbackData.put("code", "success-agree");
                callbackData.put("msg", "同意并阅读隐私协议");
            } else {
                callbackData.put("code", "fail");
                callbackData.put("msg", "未同意并阅读隐私协议");
            }
            callback.invokeAndKeepAlive(callbackData);
        }else if(requestCode == 1003){
            JSONObject callbackData = new JSONObject();
            // The page reports its result through onDoubleLivingResult; closed without one, it failed.
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("isSuccess", false)) {
                callbackData.put("code", "success-faceAuth");
                callbackData.put("msg", "人脸认证成功");
            } else {
                callbackData.put("code", "fail");
                callbackData.put("msg", "人脸认证失败");
            }

            callback.invokeAndKeepAlive(callbackData);
        }else if(requestCode == 1004){
            // 双域名 人脸认证 回调
            // isSuccess is false when the page set no result (back, close) or the extra is missing.
            boolean isSuccess = resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("isSuccess", false);
            JSONObject callbackData = new JSONObject();
            // Unlike the 1003 case, this payload also carries the boolean isSuccess.
            callbackData.put("code", isSuccess ? "success-doubleFaceAuth" : "fail");
            callbackData.put("msg", isSuccess ? "人脸认证成功" : "人脸认证失败");
            callbackData.put("isSuccess", isSuccess);

            callback.invokeAndKeepAlive(callbackData);
        }
    }

    @Override
    public void destroy() {

    }
}
