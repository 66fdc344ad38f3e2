/*
 * Bridges a uni-app page to a motion liveness check and sends one captured face image back to JS
 * as Base64. startFaceAuthAsyncResult stores the JS callback and starts MotionLivenessActivity
 * with a fixed configuration. The result arrives in onActivityResult, which takes the first image
 * from the ImageManager singleton and answers the stored callback with a code, a message and the
 * image. The callback field is the only state linking the launch to its result.
 */
package com.sellalix.uniplugin.faceauth;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.sensetime.liveness.motion.ImageManager;
import com.sensetime.liveness.motion.MotionLivenessActivity;
import com.sensetime.liveness.motion.type.LivenessDetectionConfiguration;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.List;

/**
 * 人脸识别对接模块
 * 即时识别逻辑的实现
 */

public class GtFaceVerifyModule extends UniDestroyableModule {
    /**
     * Request code passed when launching the liveness activity; onActivityResult ignores any
     * result whose request code differs.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Replaced by each startFaceAuthAsyncResult call, so only the most recent JS caller receives
     * the outcome; it stays null until the first call.
     */
    private UniJSCallback callback;

    private ActivityResultLauncher<Intent> activityResultLauncher;

    /**
     * The launch goes through the instance's context cast to Activity, so when the context is
     * missing or not an Activity it returns without starting anything.
     */
    private void startLive() {
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return;
        }
        //摄像头
        Intent intentSafe = new Intent(mUniSDKInstance.getContext(), MotionLivenessActivity.class);
        // Every value set here equals the matching DEFAULT_ constant in
        // LivenessDetectionConfiguration, so this chain yields the same settings as a freshly
        // constructed instance.
        LivenessDetectionConfiguration configuration
                = new LivenessDetectionConfiguration()
                .setDifficulty(2)//设置难度
                .setSequences(new int[]{0,1,3,2})//设置活体检测动作顺序
                .setVoiceEnable(true) //是否开启语音提示
                .setFailToRebeginEnable(false) //是否开启动作错误是不重新活体检测
                .setLivenessThreshold(0.88f) //活体检测分数阈值
                .setBrownEnable(false) //是否开启图像消噪
                .setQualityEnable(false) //是否开启全局质量检测
                .setBlurryEnable(false) //是否开启图像清晰度检测
                .setBlurryThreshold(1.4f) //图像清晰度阈值
                .setIlluminationEnable(false)  //是否开启全局光照检测
                .setLowLightThreshold(1.899f) //图像光照强度下阈值
                .setHighLightThreshold(4.997f) //图像光照强度上阈值
                .setDetectTimeout(10) //活体检测超时
                .setFaceFarRate(0.4f) //检测的人脸区域和视野尺寸的最小比例
                .setFaceCloseRate(0.8f) //检测的人脸区域和视野尺寸的最大比例
                .setEyeOpenEnable(false) //是否启动双眼睁开的检测
                .setEyeOpenThreshold(.47f); //双眼睁开状态判断阈值
        intentSafe.putExtra(MotionLivenessActivity.EXTRA_CONFIGURATION, configuration);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intentSafe, REQUEST_CODE);
    }

    @UniJSMethod(uiThread = false)
    public void initialFaceSDKWithMemberkey(String memberKey){
        XLog.i("gt-facevertify:" + memberKey);
        // A missing library only prints a stack trace; the method returns normally either way and
        // sends nothing back to JS.
        try {
            System.loadLibrary("interactive_liveness_fortified");
        } catch (UnsatisfiedLinkError libException) {
            libException.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            //使用SensetimeActivity
            if (resultCode == Activity.RESULT_OK) {
                // Images are taken from the ImageManager singleton; the returned Intent data is
                // not read.
                List<byte[]> byteList = ImageManager.getInstance().getImageResult();
                // With an OK result but an empty image list, no callback is invoked at all.
                if (byteList.size() > 0) {
                    byte[] picData = byteList.get(0);
                    // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                    String imageBase64 = Base64.encodeToString(picData, Base64.NO_WRAP);
                    //返回给uniapp层
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("code", "success");
                        result.put("msg", "识别成功");
                        result.put("imageBase64", imageBase64);
                        callback.invoke(result);
                    }
                }
            } else {
                //失败
                if (callback != null) {
                    // Any result code other than RESULT_OK, including a cancel, sends fail with an
                    // empty image string, keeping the same three keys as the success reply.
                    JSONObject result = new JSONObject();
                    result.put("code", "fail");
                    result.put("msg", "检测失败");
                    result.put("imageBase64", "");
                    callback.invoke(result);
                }
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void startFaceAuthAsyncResult(JSONObject option, UniJSCallback callback) {
        //接受从uniapp传递的指令，并做出响应
        XLog.i("gt-facevertify:startFaceAuthAsyncResult");
        this.callback = callback;
        //这里打开摄像头
        try {
            startLive();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void destroy() {

    }
}
