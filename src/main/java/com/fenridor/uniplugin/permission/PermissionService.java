/*
 * Maps each PermissionEnum to the Android permissions it needs and runs the request flow for them
 * from one lazily created instance. isUsagePermission tests the mapped permissions. showDialog
 * explains the need, and its confirm button starts the system request. showRefuseDialog offers a
 * jump to the app's settings page. A per-group flag in shared preferences records that the
 * explanation was shown, so mSharedPref must be set before showDialog or isShowPermissionDialog
 * run.
 */
package com.fenridor.uniplugin.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.fenridor.uniplugin.nativemethod.GtNativeMethodModule;
import com.fenridor.uniplugin.wiget.SimpleDialog;

import java.util.HashMap;

public class PermissionService {

    private static PermissionService service;

    /**
     * Android permission names requested together for each group; this array is what
     * isUsagePermission checks and requestPermissions receives.
     */
    private final HashMap<PermissionEnum, String[]> permissionMap = new HashMap<>();

    private final HashMap<PermissionEnum, String> mapTipsTitle = new HashMap<>();

    private final HashMap<PermissionEnum, String> mapTipsMessage = new HashMap<>();

    private final HashMap<PermissionEnum, String> mapWarmMessage = new HashMap<>();

    /**
     * Fills all four maps for the six groups; storage-related arrays depend on the running SDK
     * level, so on API 33 and above TAKE_PHOTO becomes CAMERA plus READ_MEDIA_IMAGES.
     */
    private PermissionService() {
        /**
         * 相机权限
         */
        addMap(PermissionEnum.CAMERA, new String[]{Manifest.permission.CAMERA},
                "“蓝鲸钱包”需使用您的相机权限",
                "蓝鲸钱包App需要使用您的相机权限，用于为您提供终端绑定、扫一扫、结算人认证功能等需相机权限的相关功能使用。",
                "为保障终端绑定、扫一扫、结算人认证功能等功能正常使用，请在设置-应用-蓝鲸钱包-权限中开启相机权限。");
        /**
         * 定位权限
         */
        addMap(PermissionEnum.LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                "“蓝鲸钱包”想使用您的定位权限",
                "蓝鲸钱包App需要使用您的定位权限，用于为您提供商户进件等定位权限相关功能使用。",
                "为保障商户进件等功能正常使用，请在设置-应用-蓝鲸钱包-权限中开启定位权限。");

        /**
         * 拍照权限
         */
        addMap(PermissionEnum.TAKE_PHOTO,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES} :
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                "“蓝鲸钱包”想使用您的拍照权限",
                "蓝鲸钱包App需要使用您的拍照权限，用于为您提供在线客服、点餐功能等需相机、存储的相关功能使用。",
                "为保障在线客服、点餐等功能正常使用，请在设置-应用-蓝鲸钱包-权限中开启相机、存储权限。");

        /**
         * 存储权限
         */
        addMap(PermissionEnum.WRITE_READ,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES} :
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                "“蓝鲸钱包”需使用您的存储权限",
                "蓝鲸钱包App需要使用您的存储权限，用于为您提供APP更新、码牌照片操作等需存储权限的相关功能使用。",
                "为保障APP更新、码牌照片操作等功能正常使用，请在设置-应用-蓝鲸钱包-权限中开启存储权限。 ");

        /**
         * 电话权限
         */
        addMap(PermissionEnum.PHONE, new String[]{Manifest.permission.READ_PHONE_STATE}, "“蓝鲸钱包”需使用您的电话权限",
                "蓝鲸钱包APP需要使用您的电话权限，用于为您提供APP注册及注销等需电话权限的相关功能使用。",
                "为保障APP注册及注销等功能正常使用，请在设置-应用-蓝鲸钱包-权限中开启电话权限。");

        /**
         * 摄像头和麦克风权限
         */
        addMap(PermissionEnum.CAMERA_MICROPHONE, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                "“蓝鲸钱包“需使用您的摄像头和麦克风权限",
                "蓝鲸钱包App需要使用您的摄像头和麦克风权限，用于为您激活认证功能需摄像头、麦克风权限的相关功能使用。",
                "为保障终端激活认证功能正常使用，请在设置-应用-蓝鲸钱包-权限中开启摄像头和麦克风权限。");
    }

    /**
     * Registers one group in all four maps under the same key; a repeated key overwrites the
     * earlier entries.
     */
    private void addMap(PermissionEnum pe, String[] permissions, String tipsTitle, String tipsMessage, String warmMessage) {
        permissionMap.put(pe, permissions);
        mapTipsTitle.put(pe, tipsTitle);
        mapTipsMessage.put(pe, tipsMessage);
        mapWarmMessage.put(pe, warmMessage);
    }

    public static PermissionService get() {
        if (service == null) {
            synchronized (PermissionService.class) {
                // Second check inside the lock stops two threads that both saw null from each
                // building an instance.
                if (service == null) {
                    service = new PermissionService();
                }
            }
        }
        return service;
    }

    /**
     * Asks the system for every permission of the group at once; the outcome arrives through the
     * activity's permission-result callback tagged with requestCode, not through this service.
     */
    public void checkPermission(final FragmentActivity activity, final PermissionEnum pe, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissionMap.get(pe), requestCode);
    }

    private void savePermissionDialogState(PermissionEnum pe) {
        // Stored under the enum's value as key; isShowPermissionDialog reads the same key,
        // defaulting to false when never written.
        GtNativeMethodModule.mSharedPref.putSharePrefBoolean(pe.getValue(), true);
    }

    public boolean isShowPermissionDialog(PermissionEnum pe) {
        return GtNativeMethodModule.mSharedPref.getSharePrefBoolean(pe.getValue(), false);
    }

    /**
     * Returns true only when every mapped permission is granted, e.g. LOCATION with fine granted
     * but coarse denied gives false; a group with no mapping counts as granted.
     */
    public boolean isUsagePermission(Context context, PermissionEnum pe) {
        String[] permissions = permissionMap.get(pe);
        if (null == permissions) {
            return true;
        }
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * Flags the group before the dialog appears, so even a cancelled dialog is not offered again;
     * texts come from the JSON keys tipsTitle, tipsMessage, tipsPositive and tipsPassive.
     */
    public void showDialog(final FragmentActivity activity, final PermissionEnum pe, JSONObject object, final PermissionCallback callback, final int requestCode) {
        savePermissionDialogState(pe);
        new SimpleDialog(activity)
                .setTitle(object.getString("tipsTitle"))
                .setContent(object.getString("tipsMessage"))
                .setPositiveText(object.getString("tipsPositive"))
                .setOnConfirmClickListener(() -> checkPermission(activity, pe, requestCode))
                .setPassiveText(object.getString("tipsPassive"))
                .setOnCancelClickListener(callback::refuse)
                .show();
    }

    /**
     * Offers the settings page after a denial, using the JSON keys warmTitle, warmMessage,
     * warmPositive and warmPassive; cancel reports refuse.
     */
    public void showRefuseDialog(Context context, JSONObject object, final PermissionCallback callback) {
        new SimpleDialog(context)
                .setTitle(object.getString("warmTitle"))
                .setContent(object.getString("warmMessage"))
                .setPositiveText(object.getString("warmPositive"))
                .setOnConfirmClickListener(() -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package URI for the app's own package opens its details page in system
                    // settings.
                    Uri uri = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
                    intent.setData(uri);
                    // Needed because context may not be an Activity, and starting an activity from
                    // a non-activity context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // Reported right after the settings screen is launched, before the user
                    // changes anything there.
                    callback.goSettings();
                })
                .setPassiveText(object.getString("warmPassive"))
                .setOnCancelClickListener(callback::refuse)
                .show();
    }
}
