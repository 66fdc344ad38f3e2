/*
 * Stand-in for Aliyun push's com.alibaba.sdk.android.push.noonesdk.PushServiceFactory (a push
 * service, not to be had here). No device registers with Aliyun, so there is no device id.
 */
package com.alibaba.sdk.android.push.noonesdk;

public class PushServiceFactory {

    public static CloudPushService getCloudPushService() {
        return new CloudPushService();
    }

    public static class CloudPushService {

        public String getDeviceId() {
            return "";
        }
    }
}
