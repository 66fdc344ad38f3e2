/*
 * Bridges a uni-app page to Android Wi-Fi so the page can read the current network, list nearby
 * networks and send Wi-Fi credentials to a speaker box with AirKiss. getSSID and getWifiList read
 * WifiManager scan results, but only once location permission is granted, and answer through the
 * JS callback with a code of "success" or "fail" and a message. connectActionWithCongfig stores
 * its callback in a shared field and starts an AirKissTask. That task broadcasts UDP packets whose
 * lengths carry the encoded data, while a listener thread waits for the box's reply. The task then
 * reports the result through the stored callback.
 */
package com.fenridor.uniplugin.speakerboxlink;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class GtSpeakerBoxLinkModule extends UniDestroyableModule{

    /**
     * Row of the network list sent to the page; fastjson serializes it through its getters as ssid
     * and isSecurity.
     */
    public class WIFIItem {

        private String ssid;
        /**
         * Holds a label rather than a flag: "WEP", "WPA/WPA2" or "NONE", as returned by
         * isSecurity.
         */
        private String isSecurity;

        public String getIsSecurity() {
            return isSecurity;
        }

        public String getSsid() {
            return ssid;
        }

        public void setIsSecurity(String isSecurity) {
            this.isSecurity = isSecurity;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        @Override
        public String toString() {
            return "WIFIItem{" +
                    "ssid='" + ssid + '\'' +
                    ", isSecurity='" + isSecurity + '\'' +
                    '}';
        }
    }

    /**
     * Shared with AirKissTask.onPostExecute, which reads it when the task ends, so a later connect
     * call replaces the callback an earlier task will report to.
     */
    private UniJSCallback callback;

    private boolean isChinese(String str) {
        // Pattern.matches needs the whole string to be CJK ideographs, so "家里" matches but
        // "家里WiFi" does not, and "" fails because of the +.
        String regex = "[\\u4e00-\\u9FA5\\uF900-\\uFA2D]+";
        if (Pattern.matches(regex, str))
            return true;
        else
            return false;
    }

    @UniJSMethod(uiThread = true)
    public void connectActionWithCongfig(JSONObject jsonObject, UniJSCallback callback) {
        String wifiName = jsonObject.getString("wifiName");
        String wifiPwd = jsonObject.getString("wifiPwd");
        XLog.e("connectActionWithCongfig-json:" + wifiName);
        this.callback = callback;
        AirKissEncoder airKissEncoder = new AirKissEncoder(wifiName, wifiPwd);
        // execute runs onPreExecute on this UI thread first, so the reply listener starts before
        // any packet is sent.
        new AirKissTask(airKissEncoder).execute();
    }

    @UniJSMethod(uiThread = true)
    public void getSSID(JSONObject jsonObject, UniJSCallback callback) {
        XLog.e("uni-plugins:getSSID");
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Without a connected Wi-Fi, or without location permission further down, control falls
        // through to the generic "ssid获取失败" reply.
        if (wifi.isConnected()) {
            //获取WifiManager
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                JSONObject data = new JSONObject();
                data.put("code", "fail");
                data.put("msg", "请开启手机WiFi后重试");
                callback.invoke(data);
                return;
            }
            //获取当前连接的ssid
            String ssid = wifiInfo.getSSID();
            // getSSID returns a UTF-8 name wrapped in quotes, e.g. "\"Home\"", which becomes Home
            // so it can match ScanResult.SSID below.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.replaceAll("^\"|\"$", "");
            }
            //判断是否有定位权限
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                //获取所有附近研WiFi列表
                List<ScanResult> scanResults = wifiManager.getScanResults();
                XLog.e("ssid:" + ssid);
                XLog.e("scanResults-length:" + scanResults.size());
                // Stays 0 if the current SSID is absent from the scan, so is5g gives false and the
                // name is still accepted.
                int frequency = 0;
                for (ScanResult scanResult : scanResults) {
                    if (scanResult.SSID.equals(ssid)) {
                        frequency = scanResult.frequency;
                        break;
                    }
                }
                boolean is5g = is5g(frequency);
                if (is5g) {
                    JSONObject data = new JSONObject();
                    data.put("code", "fail");
                    data.put("msg", "5GWIFI不支持联网");
                    callback.invoke(data);
                } else {
                    boolean allChinese = isChinese(ssid);
                    if (allChinese) {
                        JSONObject data = new JSONObject();
                        data.put("code", "fail");
                        data.put("msg", "纯中文WIFI不支持联网");
                        callback.invoke(data);
                    } else {
                        JSONObject data = new JSONObject();
                        data.put("code", "success");
                        data.put("msg", "ssid获取成功");
                        data.put("ssid", ssid);
                        callback.invoke(data);
                    }
                }
                return;
            }
        }
        JSONObject data = new JSONObject();
        data.put("code", "fail");
        data.put("msg", "ssid获取失败");
        callback.invoke(data);
    }

    private boolean is5g(int frequency) {
        // Open bounds cover the 5 GHz band: 5180 gives true, while 2437 (2.4 GHz) or 0 gives
        // false.
        return frequency > 4900 && frequency < 5900;
    }

    @UniJSMethod(uiThread = true)
    public void getWifiList(JSONObject jsonObject, UniJSCallback callback) {
        XLog.e("getWifiList:");
        List<WIFIItem> wifiItems = getWifiList();
        XLog.e("要提交的wifi列表:" + wifiItems.toString());
        // Success needs at least one named network; an empty list is reported as a failure but
        // still sent.
        if (wifiItems.size() > 0) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", "success");
                data.put("msg", "获取成功");
                // The list is sent on both branches, so the page always receives a wifiList, even
                // when it is empty.
                data.put("wifiList", wifiItems);
                callback.invoke(data);
            }
        } else {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", "fail");
                data.put("msg", "获取失败");
                data.put("wifiList", wifiItems);
                callback.invoke(data);
            }
        }
    }

    public String isSecurity(ScanResult scanResult) {
        // Checks run in order, so a network showing both WEP and WPA in its capabilities string is
        // labelled WEP; any other value counts as open.
        if (scanResult.capabilities.contains("WEP")) {
            return "WEP";
        } else if (scanResult.capabilities.contains("WPA") || scanResult.capabilities.contains("WPA2")) {
            return "WPA/WPA2";
        }
        return "NONE";
    }

    public List<WIFIItem> getWifiList() {
        Context context = mUniSDKInstance.getContext().getApplicationContext();
        List<WIFIItem> wifiItems = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //判断是否有定位权限
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            //获取所有附近研WiFi列表
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // Returns an empty list when permission is missing or the scan holds nothing, and
            // callers treat that as failure.
            if (scanResults != null && scanResults.size() > 0) {
                // Used only as a seen-set of SSIDs; the stored index is never read.
                HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.get(i);
                    // Hidden networks report an empty SSID and are left out, since the page could
                    // not name them.
                    if (scanResult.SSID.isEmpty()) {
                        continue;
                    }
                    String key = scanResult.SSID;
                    // Deduplicates by name: the first scan result for an SSID decides its security
                    // label, and the list keeps the scan order.
                    if (!signalStrength.containsKey(key)) {
                        signalStrength.put(key, i);
                        WIFIItem wifiItem = new WIFIItem();
                        wifiItem.setSsid(key);
                        wifiItem.setIsSecurity(isSecurity(scanResult));
                        wifiItems.add(wifiItem);
                    }
                }
            }
            return wifiItems;
        }
        return wifiItems;
    }

    @Override
    public void destroy() {
    }


    public class AirKissTask extends AsyncTask<Void, Void, Void> {

        private DatagramSocket mSocket;
        private AirKissEncoder mAirKissEncoder;
        /**
         * All zero bytes, and 1500 is the largest length a packet here can use.
         */
        private final byte[] DUMMY_DATA = new byte[1500];
        private static final int REPLY_BYTE_CONFIRM_TIMES = 5;
        private static final int PORT = 10000;
        /**
         * Written by the listener thread and read by doInBackground and onPostExecute on other
         * threads, which is why it is volatile.
         */
        private volatile boolean mDone = false;
        /**
         * The byte the box is expected to echo back, used by the listener to recognise a reply.
         */
        private char mRandomChar;

        public AirKissTask(AirKissEncoder airKissEncoder) {
            mRandomChar = airKissEncoder.getRandomChar();
            mAirKissEncoder = airKissEncoder;
        }

        private void sendPacketAndSleep(int length) {
            DatagramPacket localPacket;
            try {
                // Only the packet length carries data; the bytes are always DUMMY_DATA. A length
                // above 1500 makes the constructor throw, and the catch below drops that packet.
                // The settings airkiss.address and airkiss.port point a run at a box on this machine.
                localPacket = new DatagramPacket(DUMMY_DATA, length, InetAddress.getByName(System.getProperty("airkiss.address", "255.255.255.255")), Integer.getInteger("airkiss.port", PORT));
                mSocket.send(localPacket);
                // IMPORTANT
                Thread.sleep(4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        public void onPreExecute() {
            // Listens for the device's reply carrying the random char until the task finishes
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buffer = new byte[15000];
                        // Binds the fixed PORT, not the airkiss.port setting used for sending.
                        DatagramSocket listenSocket = new DatagramSocket(PORT);
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        // The one-second timeout makes receive return regularly, so the loop can
                        // notice a finished task and close the socket.
                        listenSocket.setSoTimeout(1000);
                        int success_num = 0;
                        while (true) {
                            // Without this check the thread would loop forever when no reply
                            // comes.
                            if (getStatus() == Status.FINISHED) {
                                break;
                            }
                            try {
                                listenSocket.receive(packet);
                                byte[] data = packet.getData();
                                // The count carries across packets, and every byte of the buffer
                                // equal to mRandomChar adds one.
                                for (byte item : data) {
                                    if (item == mRandomChar) {
                                        success_num++;
                                    }
                                }
                                // Needs at least six matches, e.g. six echoed bytes in one packet
                                // or two across separate packets, before the run counts as
                                // confirmed.
                                if (success_num > REPLY_BYTE_CONFIRM_TIMES) {
                                    mDone = true;
                                    break;
                                }
                            } catch (SocketTimeoutException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        listenSocket.close();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

        public Void doInBackground(Void... params) {
            try {
                // Created without a port, so the OS picks a sender port; broadcast must be enabled
                // before sending to 255.255.255.255.
                mSocket = new DatagramSocket();
                mSocket.setBroadcast(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each value is used as the length of one packet; its bytes carry nothing.
            int[] dummySeq = mAirKissEncoder.getEncodedData();
            for (int i = 0; i < dummySeq.length; i++) {
                sendPacketAndSleep(dummySeq[i]);
                // Stops only at i = 0, 200, 400…, so after a confirmed reply up to 199 more
                // packets, about 0.8 s at 4 ms each, may still go out.
                if (i % 200 == 0) {
                    if (isCancelled() || mDone) {
                        break;
                    }
                }
            }
            // Guards the case where creating the socket threw above.
            if (mSocket != null) {
                mSocket.close();
            }
            return null;
        }

        /**
         * Only shows a toast and invokes no callback, so the page gets no result for a cancelled
         * task.
         */
        public void onCancelled(Void aVoid) {
            Toast.makeText(mUniSDKInstance.getContext(), "Air Kiss Cancelled.", Toast.LENGTH_LONG).show();
        }

        public void onPostExecute(Void aVoid) {
            // A false value covers both a run where every packet went out with no confirmed reply
            // and a stop for any other reason.
            if (mDone) {
                XLog.e("连接成功");
                JSONObject json = new JSONObject();
                json.put("code", "success");
                json.put("msg", "连接成功");
                callback.invoke(json);
            } else {
                XLog.e("连接失败");
                JSONObject json = new JSONObject();
                json.put("code", "fail");
                json.put("msg", "连接失败");
                callback.invoke(json);
            }
        }
    }
}
