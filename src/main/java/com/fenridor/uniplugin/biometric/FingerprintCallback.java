package com.fenridor.uniplugin.biometric;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

/**
 * Every default handler logs. All but onAuthenticationFailed, for a single failed match that does
 * not stop the scan, then call onEnd; help does too, though it does not stop the scan either.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public abstract class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    private static final String TAG = "BiometricResultCallback";

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);

        Log.d(TAG, String.format("errCode is %s and errString is: %s", errorCode, errString));
        onEnd();
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();

        Log.d(TAG, "Fingerprint authentication failed for unknown reason. ");
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        super.onAuthenticationHelp(helpCode, helpString);

        Log.d(TAG, String.format("helpCode is %s and helpString is: %s", helpCode, helpString));
        onEnd();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        Log.d(TAG, "Authentication was successful");
        onEnd();
    }

    /**
     * BiometricUtils calls this after onAuthenticationSucceeded. The default only logs and
     * discards the token.
     */
    public void tokenCallback(String token){
        Log.d(TAG, "Authentication was successful - token received");
    }
    /**
     * Empty hook for subclasses, called from each default handler but onAuthenticationFailed.
     */
    public void onEnd(){
    }
}
