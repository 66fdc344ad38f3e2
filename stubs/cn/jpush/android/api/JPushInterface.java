/*
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface (a push service, not to be had here).
 * No registration with JPush happens, so there is no registration id.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static String getRegistrationID(Context context) {
        return "";
    }
}
