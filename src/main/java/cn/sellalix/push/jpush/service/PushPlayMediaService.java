/*
 * Turns a payment push result into a PayResult that PushPayManager plays, by way of a started
 * Android service. Callers use the static launch helpers, which pack the result type, push
 * provider, message id, raw push payload and amount into an Intent and start this service.
 * onStartCommand reads those extras back, picks a result key from the type and, for successes,
 * from the payload's pay channel, attaches the service to the PushPayManager instance and passes
 * it the PayResult.
 */
package cn.sellalix.push.jpush.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import pay.PushPayManager;

import model.PayResult;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ErrorLogger;

import util.LogUtil;
import util.StringUtils;

public class PushPlayMediaService extends Service implements Logger {

    @Override
    public void info(String info) {
    }

    @Override
    public void error(String code,String tag, Throwable e) {
    }


    // type 1 用户取消支付，2 支付成功，3 用户取消支付（带金额）
    public static void launch(Context context, int type, int pushType, String msgId, String pushInfo, String money) {
        Intent intent = new Intent(context, PushPlayMediaService.class);
        intent.putExtra("type", type);
        intent.putExtra("pushType", pushType);
        // pushType 2 为极光推送，否则使用阿里云推送的设备号
        intent.putExtra("registrationID", pushType == 2 ? JPushInterface.getRegistrationID(context) : PushServiceFactory.getCloudPushService().getDeviceId());
        intent.putExtra("msgId", msgId);
        intent.putExtra("pushInfo", pushInfo);
        intent.putExtra("money", money);
        context.startService(intent);
    }

    public static void launchSuccess(Context context, int pushType, String msgId, String pushInfo, String money) {
        launch(context, 2, pushType, msgId, pushInfo, money);
    }

    /**
     * Channel "2" selects type 3, the cancel that carries an amount, and any other value, null
     * included, selects type 1; for example channel "5" yields a plain user_cancel_pay result.
     */
    public static void launchWithChannel(Context context, int pushType, String msgId, String pushInfo, String channel, String money) {
        launch(context, "2".equals(channel) ? 3:1, pushType, msgId, pushInfo, money);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.debug("onStartCommand:");
        // Android may pass a null intent when it recreates this sticky service, and in that case
        // nothing is played.
        if (intent != null) {

            // A missing type reads as -1, which matches no branch, so the call just returns
            // START_STICKY.
            int type = intent.getIntExtra("type", -1);
            String msgId = intent.getStringExtra("msgId");
            PushPayManager pushPayManager = PushPayManager.getInstance(this);
            String payType = "";

            if (type == 1) {
                // 发送结果
                pushPayManager.attach(PushPlayMediaService.this);
                pushPayManager.play(new PayResult(msgId, "user_cancel_pay", ""));

            } else if (type == 2) {
                pushPayManager.attach(PushPlayMediaService.this);
                /* PAY_CHANNEL: 1 支付宝，2 微信，9 云支付，11 银行，12 数字人民币 */
                try {
                    // A malformed payload or a missing PAY_CHANNEL key throws JSONException, which
                    // is logged and leaves payType empty.
                    JSONObject jsonObject = new JSONObject(intent.getStringExtra("pushInfo"));
                    String payChannel = jsonObject.getString("PAY_CHANNEL");
                    // For example PAY_CHANNEL "9" gives success_cloud, and any code outside the
                    // five listed leaves payType empty.
                    if ("1".equals(payChannel)) {
                        payType = "success_alipay";
                    } else if ("2".equals(payChannel)) {
                        payType = "success_wechat";
                    } else if ("9".equals(payChannel)) {
                        payType = "success_cloud";
                    } else if ("11".equals(payChannel)) {
                        payType = "success_bank";
                    } else if ("12".equals(payChannel)){
                        payType = "success_digital_yuan";
                    }
                } catch (JSONException e) {
                    ErrorLogger.error(e.getMessage());
                }

                // With no recognised channel nothing is played, although the manager has already
                // been attached at this point.
                if (StringUtils.isEmpty(payType))
                    return START_STICKY;

                // 发送结果
                pushPayManager.play(new PayResult(msgId, payType, intent.getStringExtra("money")));
            } else if (type == 3) {
                ErrorLogger.info("\u7528\u6237\u53d6\u6d88\u652f\u4ed8X\u5143" + intent.getStringExtra("money"));
                // The amount goes into the PayResult's third field here, while type 1 passes an
                // empty string there.
                pushPayManager.attach(PushPlayMediaService.this);
                // 发送结果
                pushPayManager.play(new PayResult(msgId, "user_cancel_pay_money", intent.getStringExtra("money")));
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, which is why the
        // null intent check above is needed.
        return START_STICKY;
    }
}
