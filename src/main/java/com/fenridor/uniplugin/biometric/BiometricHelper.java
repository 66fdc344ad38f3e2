/*
 * Shows a system authentication prompt in one of two ways. showBiometric builds an androidx
 * BiometricPrompt, and showFingerprint calls the platform FingerprintManager. A lazily created
 * single instance keeps the CancellationSignal from the latest showFingerprint call, so cancel()
 * stops only that fingerprint session and has no effect on the BiometricPrompt path.
 */
package com.fenridor.uniplugin.biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

class BiometricHelper {
    private static BiometricHelper helper;

    private BiometricHelper(){ }

    /**
     * Double-checked locking creates the one shared instance on the first call.
     */
    public static BiometricHelper get(){
        if(helper == null){
            synchronized (BiometricHelper.class){
                if(helper == null){
                    helper = new BiometricHelper();
                }
            }
        }
        return helper;
    }

    private CancellationSignal cancellationSignal;

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a repeated cancel() do nothing until showFingerprint runs
            // again.
            cancellationSignal = null;
        }
    }


    /**
     * 展示生物识别组件
     *
     */
    @RequiresApi(api = 28)
    public void showBiometric(FragmentActivity activity, BiometricPrompt.CryptoObject crypto, BiometricPrompt.AuthenticationCallback callback) {
        // The callback methods run on the activity's main thread through this executor.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, callback);
        biometricPrompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("生物识别认证")
                .setSubtitle("请验证您的身份")
                .setNegativeButtonText("取消")
                .build(), crypto);
    }

    /**
     * 展示指纹认证组件
     *
     */
    @RequiresApi(api = 23)
    public void showFingerprint(Context context, FingerprintManager.CryptoObject crypto, FingerprintManager.AuthenticationCallback callback) {
        // Each call replaces the stored signal, so an earlier fingerprint session can no longer be
        // cancelled through cancel().
        cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> Log.i("FingerprintHelper", "user cancel"));
        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        fingerprintManager.authenticate(crypto, cancellationSignal, 0, callback, null);
    }
}
