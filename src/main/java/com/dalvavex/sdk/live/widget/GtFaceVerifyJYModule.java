/*
 * Bridges a uni-app page to the face liveness screen. Script code first initialises JYManager with
 * a key, then calls startFaceAuthAsyncResult, which stores the callback and launches LiveActivity
 * for a result with four easy actions and a 10 second timeout. onActivityResult turns the outcome
 * into a JSON object with code, msg and imageBase64, passed to that stored callback.
 */
package com.dalvavex.sdk.live.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.jyface.so.JYManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;

public class GtFaceVerifyJYModule extends UniDestroyableModule {

  public static int REQUEST_CODE = 1000;

  @UniJSMethod(uiThread = false)
  public void initialFaceSDKWithMemberkey(String memkey) {
    XLog.i("faceVertifyUtils:initialFaceSDKWithMemberkey");
    JYManager.initialize(mUniSDKInstance.getContext(), memkey);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes are ignored here.
    if (requestCode == REQUEST_CODE) {
      switch (resultCode) {
        // The back button, camera-permission denial and an empty action list all finish
        // LiveActivity without setting a result, which arrives here.
        case Activity.RESULT_CANCELED:
          if (callback != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "fail");
            jsonObject.put("msg", "检测中断");
            jsonObject.put("imageBase64", "");
            callback.invoke(jsonObject);
          }
          break;
        // 1 is the value LiveActivity passes to setResult once all actions complete.
        case 1: //SUCCEED
          final byte[] bytes = data.getByteArrayExtra("data");
          // The callback is invoked only when the returned byte array is non-empty.
          if (bytes != null && bytes.length != 0) {
            final String result = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if (callback != null) {
              final JSONObject jsonObject = new JSONObject();
              jsonObject.put("code", "success");
              jsonObject.put("msg", "识别成功");
              jsonObject.put("imageBase64", result);
              callback.invoke(jsonObject);
            }
          }
          break;
        // Any other code, including the errorCode LiveActivity reports from stopByError.
        default: //FAILED
          if (callback != null) {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "fail");
            jsonObject.put("msg", "检测失败");
            jsonObject.put("imageBase64", "");
            callback.invoke(jsonObject);
          }
          break;
      }
    }
  }

  /**
   * Only the latest caller's callback is kept, so a second start replaces the first.
   */
  private UniJSCallback callback;

  @UniJSMethod(uiThread = true)
  public void startFaceAuthAsyncResult(JSONObject options, UniJSCallback callback) {
    XLog.i("faceVertifyUtils-gotoFaceVertify");
    this.callback = callback;
    try {
      startLive();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void startLive() {
    // Without an Activity context nothing is started and no callback follows.
    if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
      Intent intent = new Intent(mUniSDKInstance.getContext(), LiveActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      ArrayList<Action> actionArray = new ArrayList<>();
      actionArray.add(new Action(ActionType.EYE, ActionDifficult.EASY));
      actionArray.add(new Action(ActionType.SHAKE, ActionDifficult.EASY));
      actionArray.add(new Action(ActionType.NOD, ActionDifficult.EASY));
      actionArray.add(new Action(ActionType.MOUTH, ActionDifficult.EASY));
      intent.putExtra(LiveActivity.ACTION_ARRAY, actionArray);
      // Seconds; LiveActivity forwards this to LiveFragment.setTimeOutSecond.
      intent.putExtra(LiveActivity.TIMEOUT, 10);
      intent.putExtra(LiveActivity.SHOW_TIP, true);
      intent.putExtra(LiveActivity.OPEN_VOICE, true);
      intent.putExtra(LiveActivity.STOP_WHEN_WRONG, true);
      ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
    }
  }

  @Override
  public void destroy() {

  }


}
