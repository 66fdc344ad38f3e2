/*
 * Decides per group whether to report the permission granted, show the explanation dialog once, or
 * request it directly, and exposes the settings prompt for denials.
 */
package com.fenridor.uniplugin.permission;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.fenridor.uniplugin.nativemethod.GtNativeMethodModule;
import com.fenridor.uniplugin.utils.SharedPref;

public class PermissionUtils {

    public static void checkPermission(FragmentActivity activity, PermissionEnum pe, JSONObject object, PermissionCallback callback, int requestCode) {

        // Creates the preferences store on first use, since the shown-flag lookups below read it.
        if (GtNativeMethodModule.mSharedPref == null) {
            GtNativeMethodModule.mSharedPref = SharedPref.getInstance("sharedpref", activity);
        }
        if (!PermissionService.get().isUsagePermission(activity, pe)) {
            // Once the dialog has been shown, even if it was cancelled, later calls skip it.
            if (PermissionService.get().isShowPermissionDialog(pe)) {
                // 已经弹过框，直接申请权限
                PermissionService.get().checkPermission(activity, pe, requestCode);
            } else {
                // 还没询问过，显示弹框
                PermissionService.get().showDialog(activity, pe, object, callback, requestCode);
            }
        } else {
            // 回调权限已授权
            callback.allow();
        }
    }

    /**
     * Delegates to the service's settings-prompt dialog.
     */
    public static void showRefuseDialog(Context context, JSONObject object, PermissionCallback callback) {
        PermissionService.get().showRefuseDialog(context, object, callback);
    }
}
