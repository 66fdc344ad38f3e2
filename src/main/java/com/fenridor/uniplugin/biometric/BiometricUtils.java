/*
 * Checks whether the device can use biometrics, and runs flows that bind a token to a
 * cipher-protected store and read it back. bind and bindFingerprint set up an encryption cipher
 * under the key from getKeyName and show a prompt through the shared BiometricHelper. On success
 * they encrypt the token with the returned cipher and save the resulting wrapper to shared prefs.
 * verify and verifyFingerprint load that wrapper and set up a decryption cipher with its IV. After
 * a successful prompt they decrypt the token and pass it to tokenCallback, so a bind must succeed
 * before verify can. Each flow has two versions: BiometricPrompt, which needs API 28 and a
 * FragmentActivity, and FingerprintManager, which needs API 23 and takes a plain Context.
 */
package com.fenridor.uniplugin.biometric;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.fenridor.uniplugin.biometric.cipher.CiphertextWrapper;
import com.fenridor.uniplugin.biometric.cipher.CryptographyManager;
import com.fenridor.uniplugin.biometric.cipher.CryptographyManagerImpl;

import javax.crypto.Cipher;

public class BiometricUtils {

    /**
     * The fingerprint feature is checked first, so a device with both fingerprint and face reports
     * "0". Face alone reports "1", and a device with neither also reports "0".
     */
    public static String getBiometricType(Context context){
        PackageManager packageManager = context.getPackageManager();
        if(packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)){
            return "0";
        }else if(packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)){
            return "1";
        }else {
            return "0";
        }
    }
    /**
     * The checks run in order (hardware, enrolled fingerprints, secure lock screen), and the first
     * one that fails decides the result. A device with no sensor therefore reports ERROR_HARDWARE
     * even if it also has no lock screen.
     */
    public static UsableType checkFingerUsable(Context context) {
        FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
        if (null == manager) {
            return UsableType.ERROR_NULL;
        }

        // 判断硬件是否支持指纹识别
        if (!manager.isHardwareDetected()) {
            return UsableType.ERROR_HARDWARE;
        }

        //判断 是否已录入指纹
        if (!manager.hasEnrolledFingerprints()) {
            return UsableType.ERROR_NO_FINGER_ENROLLED;
        }

        //判断 是否开启锁屏密码
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (!keyguardManager.isKeyguardSecure()) {
            return UsableType.ERROR_SCREEN;
        }

        return UsableType.SUCCESS;
    }

    /**
     * Only the no-hardware and none-enrolled results of canAuthenticate are mapped. Any other
     * result falls through to the lock-screen check and can still end in SUCCESS.
     */
    public static UsableType checkUsable(Context context) {
            int result = BiometricManager.from(context).canAuthenticate();

            if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                return UsableType.ERROR_HARDWARE;
            } else if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                return UsableType.ERROR_NO_ENROLLED;
            }

            //判断 是否开启锁屏密码
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (!keyguardManager.isKeyguardSecure()) {
                return UsableType.ERROR_SCREEN;
            }

        return UsableType.SUCCESS;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void verify(FragmentActivity activity, BiometricCallback callback) {

        // The same instance is captured by the prompt callback below, which uses it to decrypt
        // after authentication.
        CryptographyManager cryptographyManager = new CryptographyManagerImpl();

        // Reads the wrapper that bind or bindFingerprint saved under the same file and entry
        // names. A null result means nothing is bound, so verification stops with an exception
        // before any prompt is shown.
        CiphertextWrapper ciphertextWrapper = cryptographyManager.getCiphertextWrapperFromSharedPrefs(
                activity.getApplicationContext(),
                Constants.SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE,
                Constants.CIPHERTEXT_WRAPPER);

        if (ciphertextWrapper == null){
            throw new IllegalArgumentException("未绑定指纹/人脸信息");
        }
        // Decryption must use the IV stored with the ciphertext. The code treats a null cipher as
        // changed biometric data, as its message says, and asks the user to authenticate again.
        Cipher cipher = cryptographyManager.getInitializedCipherForDecryption(
                getKeyName(activity),
                ciphertextWrapper.getInitializationVector());

        if (cipher == null){
            throw new IllegalArgumentException("指纹/人脸信息发生变化，请重新认证");
        }
        // The cipher goes to the prompt inside a CryptoObject. On success, the cipher taken from
        // the result's CryptoObject, not the local variable, is used to decrypt.
        BiometricHelper.get().showBiometric(activity,new BiometricPrompt.CryptoObject(cipher),new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors and single failed matches are passed to the caller's callback unchanged.
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                callback.onAuthenticationFailed();
            }

            @SuppressLint("WrongConstant")
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // If the result carries no cipher, the callback gets error code -1 instead of a
                // decryption attempt.
                if(result!= null && result.getCryptoObject()!= null && result.getCryptoObject().getCipher()!= null) {
                    String decryptedServerToken = cryptographyManager.decryptData(ciphertextWrapper.getCiphertext(),
                            result.getCryptoObject().getCipher());
                    // The caller is told of success first and then receives the decrypted token.
                    callback.onAuthenticationSucceeded(result);
                    callback.tokenCallback(decryptedServerToken);
                }else {
                    callback.onAuthenticationError(-1,"认证失败");
                }
            }
        });
    }

    /**
     * Runs the same flow as verify on FingerprintManager, and also passes help messages to the
     * callback. The default FingerprintCallback handler calls onEnd for help messages as well.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void verifyFingerprint(Context context, FingerprintCallback callback) {

        CryptographyManager cryptographyManager = new CryptographyManagerImpl();

        CiphertextWrapper ciphertextWrapper = cryptographyManager.getCiphertextWrapperFromSharedPrefs(
                context.getApplicationContext(),
                Constants.SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE,
                Constants.CIPHERTEXT_WRAPPER);

        if (ciphertextWrapper == null){
            throw new IllegalArgumentException("未绑定指纹/人脸信息");
        }
        Cipher cipher = cryptographyManager.getInitializedCipherForDecryption(
                getKeyName(context),
                ciphertextWrapper.getInitializationVector());

        if (cipher == null){
            throw new IllegalArgumentException("指纹/人脸信息发生变化，请重新认证");
        }

        BiometricHelper.get().showFingerprint(context,new FingerprintManager.CryptoObject(cipher),new FingerprintManager.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, @NonNull CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Same guard as the BiometricPrompt version: with no cipher in the result, the
                // callback gets error code -1.
                if(result!= null && result.getCryptoObject()!= null && result.getCryptoObject().getCipher()!= null) {
                    String decryptedServerToken = cryptographyManager.decryptData(ciphertextWrapper.getCiphertext(),
                            result.getCryptoObject().getCipher());
                    callback.onAuthenticationSucceeded(result);
                    callback.tokenCallback(decryptedServerToken);
                }else {
                    callback.onAuthenticationError(-1,"认证失败");
                }
            }
        });
    }
    /**
     * Only an encryption cipher is set up here. The wrapper returned by encryptData holds the IV
     * that verify later reads back.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void bind(FragmentActivity context, String token, BiometricCallback callback){
        CryptographyManager cryptographyManager = new CryptographyManagerImpl();
        Cipher cipher = cryptographyManager.getInitializedCipherForEncryption(getKeyName(context));

        BiometricHelper.get().showBiometric(context,new BiometricPrompt.CryptoObject(cipher),new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                callback.onAuthenticationFailed();
            }

            @SuppressLint("WrongConstant")
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                if(result!= null && result.getCryptoObject()!= null && result.getCryptoObject().getCipher()!= null) {
                    // The token is encrypted with the cipher returned by the prompt. The wrapper
                    // is saved under the same file and entry names that verify reads.
                    CiphertextWrapper ciphertextWrapper =cryptographyManager.encryptData(token, result.getCryptoObject().getCipher());
                    cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                            ciphertextWrapper,
                            context.getApplicationContext(),
                            Constants.SHARED_PREFS_FILENAME,
                            Context.MODE_PRIVATE,
                            Constants.CIPHERTEXT_WRAPPER);
                    // Success is reported only after the wrapper has been saved.
                    callback.onAuthenticationSucceeded(result);
                }else {
                    callback.onAuthenticationError(-1,"认证失败");
                }
            }
        });

    }


    /**
     * Runs the same flow as bind on FingerprintManager, and also passes help messages to the
     * callback.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void bindFingerprint(Context context, String token, FingerprintCallback callback){
        CryptographyManager cryptographyManager = new CryptographyManagerImpl();
        Cipher cipher = cryptographyManager.getInitializedCipherForEncryption(getKeyName(context));

        BiometricHelper.get().showFingerprint(context,new FingerprintManager.CryptoObject(cipher),new FingerprintManager.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                callback.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, @NonNull CharSequence helpString) {
                super.onAuthenticationHelp(helpCode, helpString);
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                if(result!= null && result.getCryptoObject()!= null && result.getCryptoObject().getCipher()!= null) {
                    // Encrypts the token with the cipher returned by the prompt and saves the
                    // wrapper where verifyFingerprint looks for it.
                    CiphertextWrapper ciphertextWrapper =cryptographyManager.encryptData(token, result.getCryptoObject().getCipher());
                    cryptographyManager.persistCiphertextWrapperToSharedPrefs(
                            ciphertextWrapper,
                            context.getApplicationContext(),
                            Constants.SHARED_PREFS_FILENAME,
                            Context.MODE_PRIVATE,
                            Constants.CIPHERTEXT_WRAPPER);
                    callback.onAuthenticationSucceeded(result);
                }else {
                    callback.onAuthenticationError(-1,"认证失败");
                }
            }
        });

    }

    /**
     * Delegates to the shared BiometricHelper instance that all four flows show their prompts
     * through.
     */
    public static void cancel(){
        BiometricHelper.get().cancel();
    }

    /**
     * The key name is the fixed prefix followed by the package name, for example the prefix plus
     * "com.example.app". Bind and verify in the same app therefore use the same key name, and each
     * package gets its own.
     */
    private static String getKeyName(Context context){
        return Constants.KEYSTORE_NAME + context.getPackageName();
    }
}
