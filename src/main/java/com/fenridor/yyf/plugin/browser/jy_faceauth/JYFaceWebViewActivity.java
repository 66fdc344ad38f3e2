/*
 * Opens the face-auth page, passing url, title, type and showHeader as extras. The request code
 * depends only on type: exactly "doubleFaceAuth" gives 1004, and any other value, null included,
 * gives 1003.
 */
package com.fenridor.yyf.plugin.browser.jy_faceauth;

import android.app.Activity;
import android.content.Intent;

import com.fenridor.yyf.plugin.browser.WebViewActivity;

/**
 * 人脸认证页面：与 WebViewActivity 相同的网页容器，按类型以请求码 1003（faceAuth）
 * 或 1004（doubleFaceAuth）打开，结果由 GtBrowserModule.onActivityResult 回调给 JS。
 * 认证结果由页面调用 onDoubleLivingResult 设置；未设置即关闭（返回、finishAuth）按失败回调。
 */
public class JYFaceWebViewActivity extends WebViewActivity {

    public static void start2This(Activity activity, String url, String title, String type, Boolean showHeader) {
        Intent intent = new Intent(activity, JYFaceWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("showHeader", showHeader);
        // The comparison is made on the literal, so a null type is allowed and leads to 1003.
        activity.startActivityForResult(intent, "doubleFaceAuth".equals(type) ? 1004 : 1003);
    }
}
