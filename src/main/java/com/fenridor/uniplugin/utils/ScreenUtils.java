/*
 * A single static helper adds or clears FLAG_SECURE on the current window of the given activity
 * only, so each activity that needs it must call it.
 */
package com.fenridor.uniplugin.utils;

import android.app.Activity;
import android.view.WindowManager;

public class ScreenUtils {

    /**
     * 设置或清除窗口的 FLAG_SECURE，禁止/允许录屏和截屏
     */
    public static void disableRecording(Activity activity, boolean disable) {
        if (disable) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
