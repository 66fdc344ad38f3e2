/*
 * Exposes native Android actions to a uni-app JavaScript layer: biometric binding and
 * verification, runtime permission requests, opening other apps by URL scheme, reading and then
 * wiping a legacy SharedPreferences file, local IPv4 lookup and screen-recording control. The
 * biometric flows share the context, callback and CUST_LOGIN fields, so switchBiometric or
 * verifyBiometric must set them before any BiometricUtils callback fires. Each outcome reaches
 * JavaScript as a JSON object with code, action and msg. checkPermission stores callback and
 * permissionObject so that onRequestPermissionsResult, matching request code 100, can answer the
 * same caller.
 */
package com.fenridor.uniplugin.nativemethod;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.fenridor.uniplugin.biometric.BiometricCallback;
import com.fenridor.uniplugin.biometric.BiometricUtils;
import com.fenridor.uniplugin.biometric.FingerprintCallback;
import com.fenridor.uniplugin.biometric.UsableType;
import com.fenridor.uniplugin.permission.AbsPermissionCallback;
import com.fenridor.uniplugin.permission.PermissionEnum;
import com.fenridor.uniplugin.permission.PermissionUtils;
import com.fenridor.uniplugin.utils.ScreenUtils;
import com.fenridor.uniplugin.utils.SharedPref;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Enumeration;

public class GtNativeMethodModule extends UniDestroyableModule {

	/**
	 * Account id set by switchBiometric and used as the key under which BiometricUtils binds
	 * biometric data; it stays empty until that call.
	 */
	private String CUST_LOGIN = "";
	/**
	 * Filled from mUniSDKInstance by switchBiometric, verifyBiometric, or beginBiometricBefore
	 * when still null; the biometric paths cast it to FragmentActivity on API 28 and up.
	 */
	private Context context;
	private SharedPreferences mSharedPreferences = null;
	/**
	 * Options of the latest checkPermission call, reused to build the refusal dialog in
	 * onRequestPermissionsResult.
	 */
	private JSONObject permissionObject;
	/**
	 * Single JavaScript callback shared by the biometric and permission flows; the most recent
	 * caller overwrites it, so an earlier pending call's result goes to the newer caller.
	 */
	private UniJSCallback callback;

    /**
     * Static and reassigned on every checkPermission call, so all instances of this module see the
     * last one created.
     */
    public static SharedPref mSharedPref;

	/**
	 * @return 支付宝是否安装
	 */
	public static boolean isAlipayInstalled(Context ctx) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that
			// exception is the only signal used; the flags value does not affect the answer.
			ctx.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", PackageManager.GET_ACTIVITIES);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	// 开启人脸验证成功
	private void openBiometricSuccess() {
		JSONObject params = new JSONObject();
		params.put("code", "success");
		params.put("action", "open");
		params.put("msg", "开启人脸/指纹登录");
		// invoke rather than invokeAndKeepAlive, so a successful bind is the final message on this
		// callback.
		callback.invoke(params);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void showVerifyFingerDialog() {
		try{
			// API 28 and up go through BiometricPrompt on a FragmentActivity; lower levels use the
			// FingerprintManager-based helper with a plain Context.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				BiometricUtils.verify((FragmentActivity) context, new BiometricCallback() {
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
						verifyBiometricError(errString.toString());
					}

					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
						verifyBiometricFail();
					}

					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);
						verifyBiometricSuccess();
					}

					@Override
					public void tokenCallback(String token) {
						super.tokenCallback(token);
						// The token is only logged; nothing about it is forwarded to JavaScript.
						Log.e(">>>token111", "token received");
					}

				});
			} else {
				BiometricUtils.verifyFingerprint(context, new FingerprintCallback() {
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
						verifyBiometricError(errString.toString());
					}

					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
						verifyBiometricFail();
					}

					@Override
					public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
						super.onAuthenticationSucceeded(result);
						verifyBiometricSuccess();
					}

					@Override
					public void tokenCallback(String token) {
						super.tokenCallback(token);
						Log.e(">>>token222", "token received");
					}

				});
			}
		}catch (Exception e){
            // Only IllegalArgumentException is treated as changed biometric enrolment: it shows
            // the exception text and reports action "change"; other exception types produce no
            // callback.
            if(e instanceof  IllegalArgumentException){
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                verifyBiometricChange();
            }
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void startBindBiometric() {
		// 生物识别信息保存的key值
		String bioKey = CUST_LOGIN;
		// 开启生物识别验证
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			BiometricUtils.bind((FragmentActivity)context, bioKey, new BiometricCallback() {
				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					// Binding errors only run the base handler; no result is sent to JavaScript in
					// this case.
					super.onAuthenticationError(errorCode, errString);
				}

				@Override
				public void onAuthenticationFailed() {
					super.onAuthenticationFailed();
					// A failed match only shows a toast and sends nothing, so the callback stays
					// open for the next attempt on the same prompt.
					Toast.makeText(context,"人脸/指纹绑定失败，请重试", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
					super.onAuthenticationSucceeded(result);
					openBiometricSuccess();
				}
			});
        } else {
			BiometricUtils.bindFingerprint(context, bioKey, new FingerprintCallback() {
				@Override
				public void onAuthenticationError(int errorCode, CharSequence errString) {
					super.onAuthenticationError(errorCode, errString);
				}

				@Override
				public void onAuthenticationFailed() {
					super.onAuthenticationFailed();
					Toast.makeText(context,"人脸/指纹绑定失败，请重试", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
					super.onAuthenticationSucceeded(result);
					openBiometricSuccess();
				}
			});
        }
	}

	private void verifyBiometricChange() {
        JSONObject params = new JSONObject();
        params.put("code", "fail");
        params.put("action", "change");
        params.put("msg", "指纹/人脸信息发生变化，请重新认证");
        // Kept alive because failure outcomes are not final: a retry can still send a later result
        // through the same callback.
        callback.invokeAndKeepAlive(params);
    }
	private void verifyBiometricError(String msg) {
		JSONObject params = new JSONObject();
		params.put("code", "fail");
		params.put("action", "error");
		params.put("msg", msg);
		callback.invokeAndKeepAlive(params);
	}
	// 验证失败
	private void verifyBiometricFail() {
		// One 100 ms vibration precedes the failure report so the user feels the rejected attempt.
		vibrate();
		JSONObject params = new JSONObject();
		params.put("code", "fail");
		params.put("action", "login");
		params.put("msg", "验证失败");
		callback.invokeAndKeepAlive(params);
	}
	// 验证成功
	private void verifyBiometricSuccess() {
		JSONObject params = new JSONObject();
		params.put("code", "success");
		params.put("action", "login");
		params.put("msg", "验证成功");
		// Success closes the callback, unlike the three failure reports above.
		callback.invoke(params);
	}

	// 震动
	private void vibrate() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}





	/**
	 * 唤起支付宝
	 */
	@UniJSMethod(uiThread = true)
	public void openAli(JSONObject options, UniJSCallback jsCallback) {
		String aliUrl = options.getString("aliUrl");
		// jsCallback is never invoked here; JavaScript gets no result for this call.
		openAliUrl(aliUrl);
	}
	public void openAliUrl(String url) {
		Log.e("openAliUrl: 222222", url);
		// Returns after the toast when the target app is absent, so no intent is fired.
		if (!isAlipayInstalled(mUniSDKInstance.getContext())) {
			Toast.makeText(mUniSDKInstance.getContext(),"您还未安装支付宝APP", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// The incoming URL is percent-encoded, e.g. "%3A%2F%2F" becomes "://"; if decoding
			// throws, url keeps its raw value.
			url = URLDecoder.decode(url, "UTF-8");// 注意解码。
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// 去掉网关前缀，只保留跳转地址
		url = url.replace("https://openapi.alipay.com/gateway.do?", "")
				.replace("https://ulink.alipay.com/?scheme=", "");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mUniSDKInstance.getContext().startActivity(intent);
	}
	@UniJSMethod(uiThread = true)
	public void switchBiometric(JSONObject options, UniJSCallback jsCallback) {
		// All three shared fields are set before startBindBiometric, which reads CUST_LOGIN and
		// callback.
		context = mUniSDKInstance.getContext();
		// 获取用户账号
		CUST_LOGIN = options.getString("CUST_LOGIN");
		callback = jsCallback;
		// 开启生物识别
		startBindBiometric();
	}
	// 调启微信
	@UniJSMethod(uiThread = true)
	public void wxScheme(JSONObject options, UniJSCallback jsCallback) {
		String wxScheme = options.getString("wxScheme");
		Log.e("wxScheme:  ----", wxScheme);
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(wxScheme));
		// When no installed app handles the scheme, the exception is caught and logged; jsCallback
		// is not invoked in either outcome.
		try {
			mUniSDKInstance.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	// 验证指纹
	@UniJSMethod(uiThread = true)
	public void verifyBiometric(UniJSCallback jsCallback) {
		context = mUniSDKInstance.getContext();
		callback = jsCallback;
        // Below API 28 the call ends at once with an error result through the kept-alive callback.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			showVerifyFingerDialog();
		} else {
			verifyBiometricError("当前系统不支持人脸/指纹识别");
		}
	}

	/**
	 * 验证系统是否有指纹或人脸权限
	 */
	@UniJSMethod(uiThread = false)
	public boolean hasSystemPermission() {
		UsableType usableType = BiometricUtils.checkUsable(mUniSDKInstance.getContext());
		// Returns true for SUCCESS, ERROR_SCREEN and ERROR_NO_ENROLLED; ERROR_NO_FINGER_ENROLLED
		// and every other value give false.
		switch (usableType){
			case SUCCESS:
			case ERROR_SCREEN:
			case ERROR_NO_ENROLLED:
				return true;
            case ERROR_NO_FINGER_ENROLLED:
			default:
				return false;
		}
	}

	/**
	 * 验证系统是否支持 业务要求能力
	 */
	@UniJSMethod(uiThread = false)
	public boolean beginBiometricBefore() {

		// Filled lazily so the toasts below have a context even when no biometric call has run
		// yet.
		if(context==null){
			context = mUniSDKInstance.getContext();
		}

		UsableType usableType = BiometricUtils.checkUsable(context);
		UsableType fingerUsableType = BiometricUtils.checkFingerUsable(context);

		// A type of "0" selects the fingerprint check; any other value uses the general check.
		// Only the two listed states toast and return false, so other non-success states still
		// return true.
		if(getBiometricType().equals("0")){//指纹
			switch (fingerUsableType){
				case ERROR_SCREEN:
				case ERROR_NO_FINGER_ENROLLED:
					Toast.makeText(context, fingerUsableType.getText(), Toast.LENGTH_SHORT).show();
					return false;
				default:
					return true;
			}
		}else{
			switch (usableType){
				case ERROR_SCREEN:
				case ERROR_NO_ENROLLED:
					Toast.makeText(context, usableType.getText(), Toast.LENGTH_SHORT).show();
					return false;
				default:
					return true;
			}
		}
	}

	/**
	 * 验证指纹或人脸是否可用
	 */
	@UniJSMethod(uiThread = false)
	public boolean isUsableTypeSuccess() {
		// Stricter than beginBiometricBefore: only SUCCESS counts as usable.
		if(getBiometricType().equals("0")){//指纹
			if (BiometricUtils.checkFingerUsable(mUniSDKInstance.getContext()) == UsableType.SUCCESS){
				return true;
			}else{
				return false;
			}
		}else{
			if (BiometricUtils.checkUsable(mUniSDKInstance.getContext()) == UsableType.SUCCESS){
				return true;
			}else{
				return false;
			}
		}

	}
	/**
	 *  获取缓存数据 - 隐私条款 + 免密登录 + CUST_LOGIN
	 */
	@UniJSMethod(uiThread = true)
	public void getUserOldCacheData(UniJSCallback jsCallback) {
		XLog.e("uni-plugins:getUserOldCacheData");
		// Reads the same "sharedpref" file that checkPermission opens through SharedPref.
		mSharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("sharedpref", Context.MODE_PRIVATE);
		// 隐私条款
		boolean POLOCY = mSharedPreferences.getBoolean("isAgreePrivacyPolicy", false);
        // 隐私条款同意时间
        String PolicyAgreeTime = mSharedPreferences.getString("PolicyAgreeTime", "");
		// 免密登录
        String FREE_LOGIN_TOKEN = mSharedPreferences.getString("FREE_LOGIN_TOKEN", "");
		// 用户账号
		String CUST_LOGIN = mSharedPreferences.getString("CUST_LOGIN", "");
        String login_type = mSharedPreferences.getString("login_type", "");
        // 清空数据
		SharedPreferences.Editor edit = mSharedPreferences.edit();
        // commit clears the whole file synchronously after reading, so a second call returns empty
        // strings and POLOCY "false".
        edit.clear();
        edit.commit();
		JSONObject params = new JSONObject();
		params.put("code", "success");
		params.put("msg", "获取存量数据成功");
		params.put("CUST_LOGIN", CUST_LOGIN);
		params.put("FREE_LOGIN_TOKEN", FREE_LOGIN_TOKEN);
		// The boolean is sent as the string "true" or "false".
		params.put("POLOCY", POLOCY ? "true" : "false");
		params.put("PolicyAgreeTime", PolicyAgreeTime);
		params.put("LOGIN_TYPE", login_type);
		jsCallback.invoke(params);
	}

	@UniJSMethod(uiThread = false)
	public String getBiometricType() {
		// BiometricUtils.getBiometricType runs twice, once for the log and once for the result.
		Log.e("getBiometricType", BiometricUtils.getBiometricType(mUniSDKInstance.getContext()));
		return BiometricUtils.getBiometricType(mUniSDKInstance.getContext());
	}

	@UniJSMethod(uiThread = false)
	public String getIpv4Address() {
		XLog.e("uni-plugins:getIpv4Address");
		try {
			Enumeration<NetworkInterface> infos = NetworkInterface.getNetworkInterfaces();
			while (infos.hasMoreElements()) {
				NetworkInterface niFace = infos.nextElement();
				Enumeration<InetAddress> enumIpAddr = niFace.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress mInetAddress = enumIpAddr.nextElement();
					if (!mInetAddress.isLoopbackAddress() && mInetAddress instanceof Inet4Address) {
						String hostAddress = mInetAddress.getHostAddress();
						// This returns the first non-loopback IPv4 address; the split would drop a
						// scope suffix, which IPv4 addresses do not have. It returns null when no
						// such address exists or the interface list cannot be read.
						return hostAddress.split("%")[0];
					}
				}
			}
		} catch (SocketException ex) {
			XLog.e("LocalIpAddress:" + ex.toString());
		}
		return null;
	}

	@Override
	public void destroy() {

	}

	/**
	 * 检查权限
	 */
	@UniJSMethod(uiThread = true)
	public String checkPermission(JSONObject options, UniJSCallback jsCallback) {
		XLog.e("checkPermission-type:" + options.getString("type"));
        // Recreated on each call for the same "sharedpref" file.
        mSharedPref = SharedPref.getInstance("sharedpref", mUniSDKInstance.getContext());

		callback = jsCallback;
		permissionObject = options;

		// LOCATION is the default: a missing type gives null, String.valueOf turns it into "null",
		// no case matches, and LOCATION is requested.
		PermissionEnum permission = PermissionEnum.LOCATION;
		switch (String.valueOf(options.getString("type"))){
			case "LOCATION":
				permission = PermissionEnum.LOCATION;
				break;
			case "CAMERA_MICROPHONE": // 麦克风
				permission = PermissionEnum.CAMERA_MICROPHONE;
				break;
			case "CAMERA":
				permission = PermissionEnum.CAMERA;
				break;
			case "PHONE":
				permission = PermissionEnum.PHONE;
				break;
			case "WRITE_READ":
				permission = PermissionEnum.WRITE_READ;
				break;
			case "TAKE_PHOTO":
				permission = PermissionEnum.TAKE_PHOTO;
				break;
		}
		// Request code 100 must match the check in onRequestPermissionsResult; the helper answers
		// directly through allow and refuse, while the system dialog's result arrives through that
		// method and the callback field.
		PermissionUtils.checkPermission((FragmentActivity) mUniSDKInstance.getContext(), permission, options, new AbsPermissionCallback() {
			@Override
			public void allow() {
                XLog.e("权限开启成功");
				JSONObject params = new JSONObject();
				params.put("code", "success");
				params.put("msg", "权限开启成功");
				jsCallback.invoke(params);
			}

			@Override
			public void refuse() {
                XLog.e("权限开启失败");
				JSONObject params = new JSONObject();
				params.put("code", "fail");
				params.put("msg", "权限开启失败");
				jsCallback.invoke(params);
			}
		}, 100);
		// Always null; the real answer arrives through the callback.
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty result array is ignored; otherwise only grantResults[0] decides, even when
		// several permissions were requested together.
		if (grantResults == null || grantResults.length == 0) return;
		if (requestCode == 100){
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				JSONObject params = new JSONObject();
				params.put("code", "success");
				params.put("msg", "权限开启成功");
				callback.invoke(params);
			} else {
			    // 申请被拒绝，弹窗提示
				PermissionUtils.showRefuseDialog(mUniSDKInstance.getContext(), permissionObject, new AbsPermissionCallback() {
					@Override
					public void allow() {

					}

					@Override
					public void refuse() {
						JSONObject params = new JSONObject();
						params.put("code", "fail");
						params.put("msg", "权限开启失败");
						callback.invoke(params);
					}
				});

			}
		}

		// The base handler runs for every request code, after this module's own handling.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * 设置是否禁止录屏
	 */
	@UniJSMethod(uiThread = true)
	public void disableRecording(JSONObject options) {
		// Only the exact string "true" disables recording; any other value, or a missing key,
		// passes false.
		ScreenUtils.disableRecording((Activity) mUniSDKInstance.getContext(), "true".equals(options.getString("disable")));
	}
}
