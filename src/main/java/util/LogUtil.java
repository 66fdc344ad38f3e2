/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package util;

import android.util.Log;

public final class LogUtil {

    private static final String TAG = "PushPay";

    private LogUtil() {
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
