/*
 * Wraps the WeChat open SDK to share text, images, web pages and videos. createWXAPI caches a
 * single IWXAPI in a static field, and share reads that field directly, so createWXAPI must be
 * called before any share method. Each share method builds the SDK media object, scales any bitmap
 * down to a 60×60 thumbnail, and passes both to share. share fills in the message and sends it
 * only if WeChat is installed.
 */
package com.fenridor.yyf.plugin.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WechatUtils {

    /**
     * Created once per process; later createWXAPI calls return it regardless of the context or
     * appid passed in.
     */
    private static IWXAPI api;

    public static IWXAPI createWXAPI(Context context, String appid) {
        if (api == null) {
            // The true argument is passed through as the SDK's signature-check flag.
            api = WXAPIFactory.createWXAPI(context, appid, true);
        }
        return api;
    }
    /**
     * bitmap转byte数组
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling after compress is possible because the bytes are already written; the caller
        // must not use bmp afterwards.
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void share(Context context, WXMediaMessage.IMediaObject mediaObject, String title, Bitmap bmp, String desc, int scene){
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        if (!TextUtils.isEmpty(title)){
            msg.title = title;
        }
        if (!TextUtils.isEmpty(desc)){
            msg.description = desc;
        }
        if (bmp != null){
            // Converting recycles the thumbnail, so the share methods hand over bitmaps they no
            // longer need.
            msg.thumbData = bmpToByteArray(bmp,true);
        }

        if (api.isWXAppInstalled()){
            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the transaction id for this request.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = scene;
            api.sendReq(req);
        } else {
            // The toast says WeChat is not installed on the phone and asks the user to install it
            // first.
            Toast.makeText(context, "手机未安装微信，请安装再后使用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 分享图片
     */
    public static void shareImage(Context context, Bitmap bmp, int scene) {
        WXImageObject imageObject = new WXImageObject(bmp);
        // The full bitmap is recycled right after the image object and the thumbnail are built, so
        // the caller must not use it again.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 60, 60, true);
        bmp.recycle();
        share(context, imageObject, "", thumbBmp, "", scene);
    }

    
    /**
     * 分享文字
     */
    public static void shareText(Context context, String desc, int scene) {
        WXTextObject textObject = new WXTextObject(desc);
        // The text also serves as the message description; no title or thumbnail is sent.
        share(context, textObject, null, null,  desc, scene);
    }

    /**
     * 分享网页
     */
    public static void shareUrl(Context context,String url, String title, String desc, Bitmap bmp, int scene) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;

        Bitmap thumbBmp = null;
        // The thumbnail is optional; when given, the input bitmap is recycled once it has been
        // scaled.
        if (bmp != null){
            thumbBmp = Bitmap.createScaledBitmap(bmp, 60, 60, true);
            bmp.recycle();
        }
        share(context, webPage, title, thumbBmp, desc, scene);
    }

    /**
     * 分享视频
     */
    public static void shareVideo(Context context,String url, String title, String desc, Bitmap bmp, int scene) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = url;

        Bitmap thumbBmp = null;
        if (bmp != null){
            thumbBmp = Bitmap.createScaledBitmap(bmp, 60, 60, true);
            bmp.recycle();
        }
        share(context, video, title, thumbBmp, desc, scene);
    }
}
