package com.fenridor.uniplugin.biometric;

import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricPrompt;

/**
 * 回调结构
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public abstract class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    private final static String TAG = "BiometricResultCallback";
 
    @Override
    public void onAuthenticationError(int errCode, CharSequence errString) {
        super.onAuthenticationError(errCode, errString);
        Log.d(TAG , String.format("errCode is %s and errString is: %s", errCode, errString));
        // onEnd runs after each final outcome (error and success), so a subclass gets one shared
        // end hook.
        onEnd();
    }
 
    //When a biometric is valid but not recognized
    @Override
    public  void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        Log.d(TAG, "Fingerprint authentication failed for unknown reason. ");
        // This fires for each rejected attempt while the prompt stays open, so it does not end
        // the prompt.
    }
 
    //Authentication was successful.
    @Override
    public  void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        Log.d(TAG, "Authentication was successful");
        onEnd();
    }

    public  void tokenCallback(String pwd) {
        Log.d(TAG, "Authentication was successful - token received");
    }

    //认证结束时调用，子类可覆盖
    public  void onEnd() {
    }
}
