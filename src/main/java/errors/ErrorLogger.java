/*
 * Static helpers that write a message to the Android log under one fixed tag, at info or error
 * level. A null message is logged as the text "null" because of String.valueOf.
 */
package errors;

import android.util.Log;

/**
 * Logs the push service's notes and errors.
 */
public final class ErrorLogger {

    private static final String TAG = "PushPayError";

    private ErrorLogger() {
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
