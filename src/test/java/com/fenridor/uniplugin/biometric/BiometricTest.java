/*
 * Exercises the GtNativeMethod module's biometric methods through the uni-app host, against
 * Robolectric's fingerprint, biometric, keyguard and prompt shadows. device sets the hardware,
 * enrolment and lock-screen state that the capability checks read. call runs a module method and
 * idles the main looper. answers collects every callback in order, so answer indices keep counting
 * across calls within one test. succeed completes the pending prompt with the cipher the code
 * supplied, which lets bind and verify encrypt and decrypt for real through the keystore.
 */
package com.fenridor.uniplugin.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Vibrator;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.JSAnswers;
import io.dcloud.feature.uniapp.UniHostActivity;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {

    static final String FP = PackageManager.FEATURE_FINGERPRINT;
    UniHostActivity host;
    final JSAnswers answers = new JSAnswers();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
    }

    Object call(String method, String args) {
        Object result = host.callModuleMethod("GtNativeMethod", method, args, answers);
        // Idling runs any work the method posted to the main thread before the test inspects
        // results.
        ShadowLooper.idleMainLooper();
        return result;
    }

    /** fingerprint: 0 none, 1 hardware only, 2 enrolled. */
    void device(String feature, int fingerprint, int biometricManagerState, boolean lockScreen) {
        // Features are only ever added here, never cleared, so later calls in the same test keep
        // the earlier feature.
        if (feature != null) shadowOf(host.getPackageManager()).setSystemFeature(feature, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(host.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(fingerprint > 0);
        fingerprints.setHasEnrolledFingerprints(fingerprint > 1);
        // Robolectric's BiometricManager answers a non-zero state as is, else success
        ShadowBiometricManager biometrics = Shadow.extract(host.getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setAuthenticatorType(biometricManagerState);
        ShadowKeyguardManager keyguard = Shadow.extract(host.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(lockScreen);
    }

    String answer(int i) {
        // Joins the answer's code and action, e.g. "success/open" after a bind.
        return answers.get(i).getString("code") + "/" + answers.get(i).getString("action");
    }

    String checks() {
        // Each result is turned into text and joined with commas, e.g. "0,true,true,true" on a
        // ready fingerprint device.
        return call("getBiometricType", "[]") + "," + call("hasSystemPermission", "[]") + ","
                + call("beginBiometricBefore", "[]") + "," + call("isUsableTypeSuccess", "[]");
    }

    @Test
    public void capabilityChecksFollowTheDevice() {
        device(null, 0, android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, true);
        assertEquals("0,false,true,false", checks()); // no hardware at all
        device(PackageManager.FEATURE_FACE, 0, android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, true);
        // With the face feature present, the type is expected to be 1, and the not-enrolled state
        // shows the matching toast.
        assertEquals("1,true,false,false", checks()); // face, none enrolled
        assertEquals(UsableType.ERROR_NO_ENROLLED.getText(), ShadowToast.getTextOfLatestToast());
        // A state of 0 makes the shadow report success, so from here on only the fingerprint and
        // keyguard settings decide the outcome.
        device(FP, 1, 0, true);
        assertEquals("0,true,false,false", checks()); // fingerprint hardware, none enrolled
        assertEquals(UsableType.ERROR_NO_FINGER_ENROLLED.getText(), ShadowToast.getTextOfLatestToast());
        device(FP, 2, 0, false);
        assertEquals("0,true,false,false", checks()); // no lock screen
        assertEquals(UsableType.ERROR_SCREEN.getText(), ShadowToast.getTextOfLatestToast());
        device(FP, 2, 0, true);
        assertEquals("0,true,true,true", checks()); // ready
    }

    /**
     * Robolectric's prompt succeeds without a crypto object, so success is handed to the prompt as
     * the device would: a result with the cipher that the code gave the prompt.
     */
    void succeed() {
        BiometricViewModel model = new ViewModelProvider(host).get(BiometricViewModel.class);
        // This is the crypto object the code handed to the prompt, so the result carries its
        // initialised cipher.
        BiometricPrompt.CryptoObject crypto = ReflectionHelpers.callInstanceMethod(model, "getCryptoObject");
        BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, 2));
        // Setting the result on the view model stands in for the device's success; idling then
        // delivers the callback.
        ReflectionHelpers.callInstanceMethod(model, "setAuthenticationResult",
                ClassParameter.from(BiometricPrompt.AuthenticationResult.class, result));
        ShadowLooper.idleMainLooper();
    }

    void bind() {
        device(FP, 2, 0, true);
        call("switchBiometric", "[{CUST_LOGIN:'13800000000'}]");
        // After bind, the switch answer sits at index 0, so later answers in the same test start
        // at 1.
        succeed();
    }

    @Test
    public void switchBiometricBindsAndStoresTheCiphertext() {
        bind();
        assertEquals("success/open", answer(0));
        // A stored ciphertext wrapper shows that the prompt's cipher was used to encrypt.
        assertNotNull(host.getSharedPreferences(Constants.SHARED_PREFS_FILENAME, Context.MODE_PRIVATE)
                .getString(Constants.CIPHERTEXT_WRAPPER, null));
    }

    @Test
    public void verifyBiometricAnswersFailThenLogin() {
        bind();
        call("verifyBiometric", "[]");
        // One failed attempt is expected to answer fail/login and to vibrate for 100 ms. The next
        // succeed is then expected to answer success/login.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowLooper.idleMainLooper();
        assertEquals("fail/login", answer(1));
        assertEquals(100, shadowOf(host.getSystemService(Vibrator.class)).getMilliseconds());
        succeed();
        assertEquals("success/login", answer(2));
    }

    @Test
    public void verifyWithoutBindOrWithChangedKeyAnswersChange() throws Exception {
        device(FP, 2, 0, true);
        call("verifyBiometric", "[]");
        // Nothing has been bound yet, so verify answers fail/change at once.
        assertEquals("fail/change", answer(0));
        bind();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Deleting the entry under the alias the code uses leaves no key. verify is then expected
        // to answer fail/change again, at index 2 because bind answered at index 1.
        keyStore.deleteEntry(Constants.KEYSTORE_NAME + host.getPackageName());
        call("verifyBiometric", "[]");
        assertEquals("fail/change", answer(2));
    }

    @Test
    public void verifyDecryptsTheBoundToken() {
        device(FP, 2, 0, true);
        String[] token = new String[1];
        // BiometricUtils is called directly with an empty callback, bypassing the module. The
        // first succeed completes the encryption.
        BiometricUtils.bind(host, "secret-token", new BiometricCallback() { });
        ShadowLooper.idleMainLooper();
        succeed();
        BiometricUtils.verify(host, new BiometricCallback() {
            @Override public void tokenCallback(String pwd) { token[0] = pwd; }
        });
        ShadowLooper.idleMainLooper();
        // The second succeed completes the decryption, and tokenCallback must receive the original
        // token.
        succeed();
        assertEquals("secret-token", token[0]);
    }
}
