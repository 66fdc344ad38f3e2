/*
 * One static method adds a global-layout listener to the activity's content child, which sets that
 * child's height to the visible window height while the soft keyboard is up. The listener
 * remembers the last visible height in a one-element array and acts only when it changes. Call it
 * after setContentView, because with no content child it does nothing; each further call adds
 * another listener.
 */
package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 软键盘工具：全屏/沉浸式页面里 adjustResize 不生效时，让内容区跟随可见区域缩放，
 * 使网页内容保持在软键盘上方。
 */
public class KeyboardUtils {

    private KeyboardUtils() {
    }

    public static void fixAndroidBug5497(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        if (child == null) {
            return;
        }
        final int[] usableHeightPrevious = {0};
        child.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            child.getWindowVisibleDisplayFrame(r);
            // The visible frame shrinks when the keyboard covers part of the window.
            int usableHeightNow = r.bottom - r.top;
            if (usableHeightNow != usableHeightPrevious[0]) {
                int usableHeightSansKeyboard = child.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                // A drop of more than a quarter of the root height counts as the keyboard: root
                // 2000 and visible 1200 give a difference of 800, which is above 500, so the
                // height becomes 1200.
                if (heightDifference > usableHeightSansKeyboard / 4) {
                    // 键盘弹出：内容高度缩到可见区域
                    params.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // 键盘收起：恢复原高度
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                }
                child.requestLayout();
                usableHeightPrevious[0] = usableHeightNow;
            }
        });
    }
}
