/*
 * Two static helpers set up the status bar of an activity's window: one makes the window draw
 * under a transparent bar, the other switches between dark and light icons by flipping a single
 * flag. Each keeps the other system UI visibility flags, so they can be called in either order.
 */
package com.fenridor.uniplugin.location;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar of the map pages: the page is laid out under a transparent status bar (the pages size
 * their view_top spacer to its height), with dark or light status bar icons.
 */
public class StatusBarUtil {

    private StatusBarUtil() {
    }

    /**
     * Draws the page under a transparent status bar.
     */
    public static void setTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag is cleared and the window takes over drawing the bar background,
        // which lets the transparent colour set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decorView = window.getDecorView();
        // Existing flags are kept, and the two layout flags let the content extend beneath the
        // status bar.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * dark true: dark status bar icons for a light page; false: light icons. Android 6.0 and newer.
     */
    public static void setStatusBarDarkTheme(Activity activity, boolean dark) {
        // Below Android 6.0 the light-status-bar flag is not available, so the call does nothing
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Only the light-status-bar bit changes; every other visibility flag stays as it was.
        decorView.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
