/*
 * Calls GtNativeMethod module methods on a Robolectric host and checks the answers, dialogs,
 * permission requests and started intents they produce. checkPermission runs a chain: an
 * explanation dialog, the system request with code 100, and after a denial a second dialog that
 * can open the app settings page. The helpers click dialog buttons and feed system results to walk
 * that chain. The other tests cover cached login data, the IPv4 address, opening external schemes
 * and the secure window flag.
 */
package com.fenridor.uniplugin.nativemethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.JSAnswers;
import io.dcloud.feature.uniapp.UniHostActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GtNativeMethodModuleTest {

    /**
     * type names the permission. The tips texts fill the first dialog and the warm texts fill the
     * dialog shown after a system denial, so click's returned texts tell the two dialogs apart.
     */
    static final String OPTIONS = "[{type:'CAMERA',tipsTitle:'tT',tipsMessage:'tM',tipsPositive:'tOK',tipsPassive:'tNo',"
            + "warmTitle:'wT',warmMessage:'wM',warmPositive:'wOK',warmPassive:'wNo'}]";

    /**
     * Rebuilt before each test so dialogs, permission requests and started activities do not carry
     * over from another test.
     */
    UniHostActivity host;
    final JSAnswers answers = new JSAnswers();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
    }

    Object call(String method, String args) {
        return host.callModuleMethod("GtNativeMethod", method, args, answers);
    }

    String lastCode() {
        // Always checks the newest answer; the tests compare answers.size() separately to show
        // whether a step answered at all.
        return ((JSONObject) answers.get(answers.size() - 1)).getString("code");
    }

    /** Clicks a button of the dialog on top and answers its texts: title/content/positive/passive. */
    String click(int buttonId) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // All four texts are read before the click, which may dismiss the dialog.
        for (int id : new int[]{R.id.tv_title, R.id.tv_content, R.id.tv_positive, R.id.tv_passive}) {
            texts.append(texts.length() > 0 ? "/" : "").append(((TextView) dialog.findViewById(id)).getText());
        }
        dialog.findViewById(buttonId).performClick();
        return texts.toString();
    }

    void answerSystem(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // The module asks with request code 100. The result is fed back by hand with the same
        // permissions, because Robolectric only records a permission request and never answers it.
        assertEquals(100, request.requestCode);
        host.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void checkPermissionExplainsThenAsksAndGrants() {
        call("checkPermission", OPTIONS);
        assertEquals("tT/tM/tOK/tNo", click(R.id.tv_positive));
        // The explanation's positive button leads to a real request for CAMERA, the permission
        // named by type.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // Granted in the shadow application before the result arrives, so any recheck of the
        // permission also sees the grant.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerSystem(PackageManager.PERMISSION_GRANTED);
        assertEquals("success", lastCode());
        // already granted: success at once, no dialog, no request
        ShadowDialog.reset();
        call("checkPermission", OPTIONS);
        // The repeat call adds exactly one answer, a success.
        assertEquals(2, answers.size());
        assertEquals("success", lastCode());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void checkPermissionWithoutATypeAsksForLocation() {
        // Without type, the request falls back to fine location.
        call("checkPermission", OPTIONS.replace("type:'CAMERA',", ""));
        click(R.id.tv_positive);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void deniedPermissionShowsRefuseDialogLeadingToSettings() {
        call("checkPermission", OPTIONS);
        // Refusing the explanation answers fail at once, without asking the system.
        assertEquals("tT/tM/tOK/tNo", click(R.id.tv_passive));
        assertEquals("fail", lastCode());
        // second call: straight to the system
        ShadowDialog.reset();
        // The explanation is shown only once per permission, so the second call goes straight to
        // the system request.
        call("checkPermission", OPTIONS);
        assertNull(ShadowDialog.getLatestDialog());
        answerSystem(PackageManager.PERMISSION_DENIED);
        // After a system denial the warm dialog appears. Its positive button opens the application
        // details settings for the host package and sends no answer, so answers still holds only
        // the first fail.
        assertEquals("wT/wM/wOK/wNo", click(R.id.tv_positive));
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.fenridor.yyf.hy", settings.getDataString());
        assertEquals(1, answers.size());
        answerSystem(PackageManager.PERMISSION_DENIED);
        // A further denial shows the warm dialog again, and its passive button sends the second
        // fail.
        assertEquals("wT/wM/wOK/wNo", click(R.id.tv_passive));
        assertEquals(2, answers.size());
        assertEquals("fail", lastCode());
    }

    @Test
    public void cachedLoginDataIsHandedOverOnce() {
        // These are the values the module reads from the "sharedpref" file; commit writes them
        // before the call.
        host.getSharedPreferences("sharedpref", 0).edit().putBoolean("isAgreePrivacyPolicy", true)
                .putString("CUST_LOGIN", "u1").putString("FREE_LOGIN_TOKEN", "t1").putString("login_type", "pwd").commit();
        call("getUserOldCacheData", "[]");
        call("getUserOldCacheData", "[]");
        // The first call hands over the user, token, login type and policy flag. The second finds
        // CUST_LOGIN as an empty string (a null would print "null") and POLOCY false, so the cache
        // is cleared once it has been handed over.
        JSONObject first = (JSONObject) answers.get(0), second = (JSONObject) answers.get(1);
        assertEquals("u1 t1 pwd true", first.getString("CUST_LOGIN") + " " + first.getString("FREE_LOGIN_TOKEN")
                + " " + first.getString("LOGIN_TYPE") + " " + first.getString("POLOCY"));
        assertEquals(" false", second.getString("CUST_LOGIN") + " " + second.getString("POLOCY"));
    }

    @Test
    public void ipAddressIsTheFirstNonLoopbackIpv4One() throws Exception {
        String ip = (String) call("getIpv4Address", "[]");
        // The expectation walks interfaces and their addresses in enumeration order, takes the
        // first non-loopback IPv4 address, and cuts any % zone suffix.
        String first = null;
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (first == null && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                    first = address.getHostAddress().split("%")[0];
                }
            }
        }
        assertEquals(first, ip);
    }

    @Test
    public void openAliNeedsAlipayThenOpensTheDecodedLink() {
        // aliUrl is URL-encoded; the test expects the module to decode it and open only the value
        // of its scheme parameter.
        String args = "[{aliUrl:'https%3A%2F%2Fulink.alipay.com%2F%3Fscheme%3Dalipays%3A%2F%2Fplatformapi%2Fstartapp%3FappId%3D9'}]";
        call("openAli", args);
        // Without the checked package installed, a toast is shown and nothing is started.
        assertEquals("您还未安装支付宝APP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());

        // A minimal PackageInfo with the checked package name is enough for the shadow package
        // manager to report that package as installed.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.applicationInfo = new ApplicationInfo();
        alipay.applicationInfo.packageName = alipay.packageName;
        shadowOf(host.getPackageManager()).installPackage(alipay);
        call("openAli", args);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("alipays://platformapi/startapp?appId=9", intent.getDataString());
    }

    @Test
    public void wxSchemeOpensTheScheme() {
        call("wxScheme", "[{wxScheme:'weixin://dl/business/?t=x'}]");
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://dl/business/?t=x", intent.getDataString());
        // WeChat missing: nothing opens, nothing crashes
        shadowOf(host.getApplication()).checkActivities(true);
        call("wxScheme", "[{wxScheme:'weixin://dl/business/?t=x'}]");
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void disableRecordingSetsAndClearsTheSecureFlag() {
        call("disableRecording", "[{disable:'true'}]");
        assertNotEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // Only the string "true" sets FLAG_SECURE; any other value, such as "yes", clears it.
        call("disableRecording", "[{disable:'yes'}]");
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
