package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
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

/**
 * uni-app module that opens web pages, Alipay and WeChat links; results of started activities
 * reach JS through the static callback.
 */
public class GtBrowserModule extends UniDestroyableModule {

    /**
     * Static, so only the callback from the latest openInternalWeb call gets activity results;
     * onActivityResult expects it to be set.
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
            try {
                // Decoded first so the prefixes below match the plain text; if decoding fails, the
                // url is used as given.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Only these two exact prefixes are removed; any other url reaches ACTION_VIEW
            // unchanged.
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
        Boolean showHeander = options.getBoolean("showHeader");

        // Stored before the empty check, so even a rejected call replaces the callback used by
        // onActivityResult.
        callback = cb;

        // With a null cb, an empty url is not rejected here.
        if (TextUtils.isEmpty(url) && cb != null) {
            JSONObject callbackData = new JSONObject();
            callbackData.put("code", "fail");
            callbackData.put("msg", "url 不能为空");
            cb.invoke(callbackData);
            return;
        }

        boolean isFaceAuth = "faceAuth".equals(type);
        // doubleFaceAuth goes to the face activity only if the url contains iserviceapi.com;
        // otherwise it opens in WebViewActivity.
        boolean isDoubleFaceAuth = "doubleFaceAuth".equals(type) && url.contains("iserviceapi.com");

        if (isFaceAuth || isDoubleFaceAuth) {
            // The module context must be an Activity, or this cast throws.
            JYFaceWebViewActivity.start2This((Activity) mUniSDKInstance.getContext(), url, title, type, showHeander);
        } else {
            WebViewActivity.start2This((Activity) mUniSDKInstance.getContext(), url, title, type, showHeander);
        }
    }

    public void openExternalWeb(JSONObject options, UniJSCallback cb) {
    }

    @UniJSMethod(uiThread = true)
    public void wxScheme(JSONObject options, UniJSCallback cb) {
        String wxScheme = options.getString("wxScheme");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wxScheme));
        mUniSDKInstance.getContext().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XLog.e("requestCode:" + requestCode);

        // These request codes must match those used by the launched activities; any other code is
        // ignored.
        if(requestCode == 1001){
            JSONObject callbackData = new JSONObject();

            if (resultCode == Activity.RESULT_OK) {
                callbackData.put("code", "success-agree");
                callbackData.put("msg", "同意并阅读隐私协议");
            } else {
                callbackData.put("code", "fail");
                callbackData.put("msg", "未同意并阅读隐私协议");
            }
            // invokeAndKeepAlive keeps the JS callback usable for later results.
            callback.invokeAndKeepAlive(callbackData);
        }else if(requestCode == 1003){
            JSONObject callbackData = new JSONObject();
            // Code 1003 reports success whatever resultCode is.
            callbackData.put("code", "success-faceAuth");
            callbackData.put("msg", "人脸认证成功");

            callback.invokeAndKeepAlive(callbackData);
        }else if(requestCode == 1004 && resultCode == Activity.RESULT_OK && data != null){
            // 双域名 人脸认证 回调
            boolean isSuccess = data.getBooleanExtra("isSuccess", false);
            // Reached only with RESULT_OK and non-null data; isSuccess is false when the extra is
            // missing.
            JSONObject callbackData = new JSONObject();
            callbackData.put("code", "success-doubleFaceAuth");
            callbackData.put("msg", "人脸认证成功");
            callbackData.put("isSuccess", isSuccess);

            callback.invokeAndKeepAlive(callbackData);
        }
    }

    @Override
    public void destroy() {

    }
}
