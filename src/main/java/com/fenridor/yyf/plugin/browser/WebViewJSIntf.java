/*
 * Exposes native actions to pages in a WebView through JavaScript bridge methods. It holds the
 * hosting Activity weakly, so the bridge does not keep that Activity alive. Bridge calls arrive
 * off the main thread, so methods that touch the UI move onto it with runOnUiThread or a
 * main-looper Handler. postMsg is the generic entry point: it parses a JSON envelope and
 * dispatches by methodName to saving images or videos, launching Alipay or other schemes, closing
 * the page, or sharing through WechatUtils. Building an instance registers SaveVideoHelper with
 * the Activity, and the static onDestroy undoes that registration, so the two calls must be paired
 * over the page's life.
 */
package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

/**
 * 该类提供 JavaScript 调用的接口
 */
public class WebViewJSIntf {
    /**
     * Every use must tolerate get() returning null once the Activity has been collected.
     */
    WeakReference<Activity> mActivity;

    public WebViewJSIntf(Activity activity) {
        mActivity = new WeakReference<>(activity);

        // Registers the shared video saver against this Activity; onDestroy is the matching
        // unregister.
        SaveVideoHelper.get().registerHelper(mActivity.get());
    }

    /**
     * base64转为bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.DEFAULT expects bare base64 text, so callers strip any data-URL prefix first;
        // undecodable image bytes make decodeByteArray return null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static boolean checkAliPayInstalled(Context context) {
        // Asks whether any installed activity resolves the alipays scheme, instead of looking up
        // the package name as isAlipayInstalled does.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * 检测支付宝是否安装
     */
    public static boolean isAlipayInstalled(Context context) {
        try {
            // The NameNotFoundException thrown by the lookup is the not-installed signal.
            context.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 销毁动态注册
     */
    public static void onDestroy() {
        // Static, so it unregisters whatever the shared SaveVideoHelper holds, not one particular
        // bridge instance.
        SaveVideoHelper.get().unRegisterHelper();
    }

    /**
     * 关闭auth页面
     */
    @JavascriptInterface
    public void finishAuth() {

        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().finish();
        }
    }

    /**
     * 关闭，当前界面，不带回调
     */
    @JavascriptInterface
    public void finishThis() {
        if (mActivity != null && mActivity.get() != null) {
            mActivity.get().finish();
        }
    }

    /**
     * 返回键
     */
    @JavascriptInterface
    public void goBack() {
        if (mActivity != null && mActivity.get() != null) {
            // onBackPressed has to run on the UI thread, and bridge calls do not arrive there.
            mActivity.get().runOnUiThread(mActivity.get()::onBackPressed);
        }
    }

    /**
     * 返回双录结果
     */
    @JavascriptInterface
    public void onDoubleLivingResult(boolean isSuccess) {
        if (mActivity != null && mActivity.get() != null) {
            // This only stores the result; the caller receives it when the Activity later
            // finishes, for example through finishThis.
            Intent intent = new Intent();
            intent.putExtra("isSuccess", isSuccess);
            mActivity.get().setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * 打开支付宝
     */
    @JavascriptInterface
    public void openAli(String url) {
        openAliUrl(url);
    }


    @JavascriptInterface
    public void openAliUrl(String url) {
        if (!isAlipayInstalled(mActivity.get())) {
            Toast.makeText(mActivity.get(), "您还未安装支付宝APP", Toast.LENGTH_SHORT).show();
            return;
        }

        // If decoding fails, the raw url is used unchanged.
        String decodedUrl = url;

        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String openUrl = decodedUrl.replace("https://openapi.alipay.com/gateway.do?", "");
        openUrl = openUrl.replace("https://ulink.alipay.com/?scheme=", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        mActivity.get().startActivity(intent);
    }

    /**
     * 打开新的页面
     *
     * @param url   要打开的url
     * @param title title;
     */
    @JavascriptInterface
    public void openNewWebView(String url, String title) {
        mActivity.get().runOnUiThread(() ->
                WebViewActivity.start2This(mActivity.get(), url, title, "", true));
    }

    /**
     * h5调用android
     *
     * @param info JSON 字符串，methodName 为调用的方法名，data 为该方法的参数
     */
    @JavascriptInterface
    public void postMsg(String info) {
        try {
            // Expected shape is {"methodName": ..., "data": ...}. A missing methodName makes the
            // string switch throw a NullPointerException, and an unknown name matches no case.
            // Either way nothing happens, because every exception here is caught and only printed.
            JSONObject jsonObject = JSON.parseObject(info);
            switch (jsonObject.getString("methodName")) {
                case "saveImgToLocal":
                    // data is read as a string and then parsed again, so the page may send it as a
                    // nested object or as JSON-encoded text.
                    JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                    String img = data.getString("img");
                    String toastType = data.getString("toastType");
                    Log.e(">>>toastType", String.valueOf(toastType));
                    // A blank toastType leaves the helper's current setting untouched.
                    if (!TextUtils.isEmpty(toastType)) {
                        SaveImageHelper.setToastType(toastType);
                    }
                    saveImage(img);
                    break;
                case "saveVideoToLocal":
                    JSONObject vData = JSON.parseObject(jsonObject.getString("data"));
                    String video = vData.getString("video");
                    String videoToastType = vData.getString("toastType");
                    Log.e(">>>toastType", String.valueOf(videoToastType));
                    if (!TextUtils.isEmpty(videoToastType)) {
                        SaveVideoHelper.get().setToastType(videoToastType);
                    }
                    SaveVideoHelper.get().saveVideo(video);
                    break;
                case "openAli":
                    // All whitespace is stripped from the link before it is decoded and launched,
                    // so line breaks inside a long link do no harm.
                    openAliUrl(JSON.parseObject(jsonObject.getString("data")).getString("aliUrl").replaceAll("\\s+", ""));
                    break;
                case "wxScheme":
                    JSONObject wdata = JSON.parseObject(jsonObject.getString("data"));
                    String wxScheme = wdata.getString("wxScheme");
                    wxScheme(wxScheme);
                    break;
                case "nativeBackNav":
                    finishAuth();
                    break;
                case "shareToWx":
                    JSONObject shareData = JSON.parseObject(jsonObject.getString("data"));
                    String product = shareData.getString("product");//产品
                    String shareType = shareData.getString("type");//text | image | video | url
                    // getInteger returns a boxed value, so a missing scene unboxes into a
                    // NullPointerException and aborts the share.
                    int scene = shareData.getInteger("scene");//0：会话 1：朋友圈 2：收藏
                    String shareId = "";//appid
                    // Any other product leaves the app id empty.
                    if ("xyf".equals(product)) {
                        shareId = "YOUR_WECHAT_APP_ID"; //微信分享 appid
                    }
                    // Maps the page's 0, 1 and 2 onto the SDK's session, timeline and favorite
                    // constants; any other number passes through unchanged.
                    if (scene == 0) {
                        scene = SendMessageToWX.Req.WXSceneSession;
                    } else if (scene == 1) {
                        scene = SendMessageToWX.Req.WXSceneTimeline;
                    } else if (scene == 2) {
                        scene = SendMessageToWX.Req.WXSceneFavorite;
                    }
                    JSONObject shareInfo = JSON.parseObject(shareData.getString("info"));
                    // createWXAPI keeps the first API it builds, so the app id chosen here only
                    // takes effect on the first share in the process.
                    WechatUtils.createWXAPI(mActivity.get(), shareId);

                    if ("text".equals(shareType)) {
                        String shareText = shareInfo.getString("text");
                        WechatUtils.shareText(mActivity.get(), shareText, scene);
                    } else if ("image".equals(shareType)) {
                        String imgBase64 = shareInfo.getString("imgBase64");
                        // Strips a data-URL prefix so only the base64 body reaches base64ToBitmap;
                        // for example, "data:image/png;base64,AAAA" becomes "AAAA".
                        imgBase64 = imgBase64.replace("data:image/png;base64,", "").
                                replace("data:image/jpeg;base64,", "").
                                replace("data:image/jpg;base64,", "");
                        Bitmap bitmap = base64ToBitmap(imgBase64);
                        WechatUtils.shareImage(mActivity.get(), bitmap, scene);
                    } else if ("video".equals(shareType)) {
                        String wxUrl = shareInfo.getString("url");
                        String thumb = shareInfo.getString("thumb");
                        Bitmap bitmap = null;
                        // The thumbnail is optional; without it the message carries no thumb data.
                        if (!TextUtils.isEmpty(thumb)){
                            bitmap = base64ToBitmap(thumb);
                        }
                        String title = shareInfo.getString("title");
                        String desc = shareInfo.getString("desc");
                        WechatUtils.shareVideo(mActivity.get(), wxUrl, title, desc, bitmap, scene);
                    }else if ("url".equals(shareType)) {
                        String wxUrl = shareInfo.getString("url");
                        String thumb = shareInfo.getString("thumb");
                        Bitmap bitmap = null;
                        if (!TextUtils.isEmpty(thumb)){
                            bitmap = base64ToBitmap(thumb);
                        }
                        String title = shareInfo.getString("title");
                        String desc = shareInfo.getString("desc");
                        WechatUtils.shareUrl(mActivity.get(), wxUrl, title, desc, bitmap, scene);
                    } else {
                        Toast.makeText(mActivity.get(), "未定义分享类型", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存图片
     *
     * @param image 图片数据
     */
    @JavascriptInterface
    public void saveImage(final String image) {
        // Null or empty data is rejected here with a save-failed toast and never reaches the
        // helper.
        if (image == null || image.isEmpty()) {
            Toast.makeText(mActivity.get(), "保存图片失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Posted to the main looper because bridge calls run on another thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> SaveImageHelper.saveImage(mActivity.get(), image));
    }

    /**
     * 通过 scheme 打开外部页面
     */
    @JavascriptInterface
    public void wxScheme(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // If no app handles the scheme, the exception is printed and nothing opens.
            mActivity.get().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


}
