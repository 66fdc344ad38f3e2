/*
 * Stand-in for the JY face engine's logger (com.jyface.so, a vendor's native library, not to be had
 * here): writes to Android's log.
 */
package com.jyface.so;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
