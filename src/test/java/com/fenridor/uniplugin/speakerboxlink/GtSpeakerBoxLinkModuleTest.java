/*
 * Tests GtSpeakerBoxLink in three areas. getSSID and getWifiList run against Wi-Fi state set
 * through Robolectric's connectivity and Wi-Fi shadows. connectActionWithCongfig runs against a
 * local SpeakerBoxStandIn, reached through the airkiss.address and airkiss.port system properties.
 * The AirKissEncoder output is checked against a sequence rebuilt by hand from its CRC-8. All
 * answers arrive through one callback that keeps the last JSON it received.
 */
package com.fenridor.uniplugin.speakerboxlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniHostActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class GtSpeakerBoxLinkModuleTest {

    UniHostActivity host;
    Application app;
    JSONObject answer;
    /**
     * Both callback forms store the latest answer in the same field, so a test reads it whichever
     * form the module used.
     */
    final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) { answer = (JSONObject) data; }
        public void invokeAndKeepAlive(Object data) { answer = (JSONObject) data; }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        // Granted before every test; getSSID checks that revoking it makes the lookup fail.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Cleared so the address and port set for the provisioning test cannot reach another test.
        System.clearProperty("airkiss.address");
        System.clearProperty("airkiss.port");
    }

    JSONObject call(String method, String args) {
        // Reset first, so a null return means no answer came synchronously; provision relies on
        // this to wait for a later answer.
        answer = null;
        host.callModuleMethod("GtSpeakerBoxLink", method, args, callback);
        return answer;
    }

    static ScanResult scan(String ssid, String capabilities, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.frequency = frequency;
        return result;
    }

    void wifi(boolean connected, String ssid, ScanResult... scans) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected flag sets both the detailed state and the connected bit of the Wi-Fi
        // NetworkInfo. The SSID and the scan list are set separately below.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setScanResults(Arrays.asList(scans));
    }

    String ssid() {
        JSONObject data = call("getSSID", "[{}]");
        // Joined into one string so each case is a single assertion; a missing ssid shows as
        // "null".
        return data.getString("code") + ":" + data.getString("msg") + ":" + data.getString("ssid");
    }

    @Test
    public void getSSID() {
        // The band comes from the scan entry with the connected SSID. Home-1 is at 2437 MHz, so
        // the call succeeds although another network is at 5180 MHz.
        wifi(true, "Home-1", scan("Other", "[ESS]", 5180), scan("Home-1", "[WPA2-PSK-CCMP][ESS]", 2437));
        assertEquals("success:ssid获取成功:Home-1", ssid());
        // 5180 MHz on the connected network fails as 5 GHz, and a name made only of Chinese
        // characters fails too.
        wifi(true, "Home-1", scan("Home-1", "[ESS]", 5180));
        assertEquals("fail:5GWIFI不支持联网:null", ssid());
        wifi(true, "家里网络", scan("家里网络", "[ESS]", 2412));
        assertEquals("fail:纯中文WIFI不支持联网:null", ssid());
        // Being disconnected, or having location permission denied, gives the plain lookup
        // failure.
        wifi(false, "Home-1", scan("Home-1", "[ESS]", 2437));
        assertEquals("fail:ssid获取失败:null", ssid());
        wifi(true, "Home-1", scan("Home-1", "[ESS]", 2437));
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("fail:ssid获取失败:null", ssid());
    }

    @Test
    public void getWifiList() {
        // Of five scans, the empty name is dropped and the second A entry is absent. The
        // capability strings map to WPA/WPA2, WEP or NONE.
        wifi(true, "A", scan("A", "[WPA2-PSK-CCMP][ESS]", 2412), scan("", "[ESS]", 2412),
                scan("A", "[ESS]", 5180), scan("B", "[WEP][ESS]", 2437), scan("C", "[ESS]", 2462));
        JSONObject data = call("getWifiList", "[{}]");
        assertEquals("success", data.getString("code"));
        assertEquals("[{\"isSecurity\":\"WPA/WPA2\",\"ssid\":\"A\"},{\"isSecurity\":\"WEP\",\"ssid\":\"B\"},"
                + "{\"isSecurity\":\"NONE\",\"ssid\":\"C\"}]", JSON.toJSONString(data.get("wifiList")));
        // Two entries for A with different capabilities still succeed; a list holding only an
        // empty name answers fail.
        wifi(true, "A", scan("A", "[ESS]", 2412), scan("A", "[WPA-PSK]", 2412));
        assertEquals("success", call("getWifiList", "[{}]").getString("code"));
        wifi(true, "A", scan("", "[ESS]", 2412));
        assertEquals("fail", call("getWifiList", "[{}]").getString("code"));
    }

    String provision() throws InterruptedException {
        call("connectActionWithCongfig", "[{wifiName:'Home-1',wifiPwd:'secret123'}]");
        // The answer arrives later. Up to 600 rounds of 50 ms, about 30 s, idle the main looper so
        // posted callbacks can run. If nothing arrives, answer stays null and getString throws.
        for (int i = 0; i < 600 && answer == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return answer.getString("code");
    }

    @Test
    public void connectActionWithCongfig() throws Exception {
        SpeakerBoxStandIn box = new SpeakerBoxStandIn();
        System.setProperty("airkiss.address", "127.0.0.1");
        // Points the module at the local box on loopback; the box records the SSID and password it
        // receives.
        System.setProperty("airkiss.port", String.valueOf(box.getPort()));
        try {
            assertEquals("success", provision());
            assertEquals("Home-1", box.ssid);
            assertEquals("secret123", box.password);
        } finally {
            box.close();
        }
        // nothing answers on that port now
        assertEquals("fail", provision());
    }

    @Test
    public void encoderFollowsProtocol() {
        // CRC-8/MAXIM check value
        assertEquals(0xA1, AirKissEncoder.crc8("123456789".getBytes(StandardCharsets.US_ASCII)));
        AirKissEncoder encoder = new AirKissEncoder("ab", "12");
        // The random byte is chosen per encoder, so the expected sequence is built around the
        // value this encoder picked.
        int r = encoder.getRandomChar();
        int ssidCrc = AirKissEncoder.crc8(new byte[]{'a', 'b'});
        int lengthCrc = AirKissEncoder.crc8(new byte[]{2});
        // Magic code for 5 data bytes (password "12", the random byte, SSID "ab"): 0x15 holds the
        // low nibble 5 under 0x10, and the 0x20 and 0x30 entries hold the SSID CRC's high and low
        // nibbles.
        int[] magic = {0x08, 0x15, 0x20 | ssidCrc >> 4, 0x30 | ssidCrc & 0xF};
        // The prefix's 0x40 and 0x50 entries carry the password length 2, and 0x60 and 0x70 carry
        // that length's CRC. Each sequence starts with a 7-bit CRC over its index and bytes,
        // placed under 0x80, then 0x80 plus its index, then up to four data bytes as 0x100 plus
        // the byte. Sequence 0 holds '1', '2', r and 'a'; sequence 1 holds only 'b'.
        int[] prefixAndData = {0x40, 0x52, 0x60 | lengthCrc >> 4, 0x70 | lengthCrc & 0xF,
                0x80 | AirKissEncoder.crc8(new byte[]{0, '1', '2', (byte) r, 'a'}) & 0x7F, 0x80,
                0x131, 0x132, 0x100 | r, 0x161,
                0x80 | AirKissEncoder.crc8(new byte[]{1, 'b'}) & 0x7F, 0x81, 0x162};
        int[] round = new int[0];
        // One round is 20 preamble groups of 1,2,3,4, then 10 magic codes, then 10 prefix-and-data
        // blocks; the encoded output repeats that round 3 times.
        for (int i = 0; i < 20; i++) round = concat(round, new int[]{1, 2, 3, 4});
        for (int i = 0; i < 10; i++) round = concat(round, magic);
        for (int i = 0; i < 10; i++) round = concat(round, prefixAndData);
        assertArrayEquals(concat(concat(round, round), round), encoder.getEncodedData());
        // The random byte lies strictly between 0x20 and 0x7F.
        assertTrue(r > 0x20 && r < 0x7F);

        // total length 19: high nibble 1
        int[] data = new AirKissEncoder("0123456789", "abcdefgh").getEncodedData();
        // Indices 80 and 81 follow the 80 preamble ints (20 groups of 4). The 19 is 10 SSID bytes,
        // 8 password bytes and 1 random byte, so the low entry is 0x13.
        assertArrayEquals(new int[]{0x01, 0x13}, Arrays.copyOfRange(data, 80, 82));
    }

    static int[] concat(int[] a, int[] b) {
        // Arrays.copyOf pads with zeros, which arraycopy then overwrites with b.
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
