/*
 * Requests camera, storage or combined photo permissions through PermissionUtils, attaching a
 * fastjson object of prompt texts to each request. Each public method builds that object from a
 * fixed string. The object holds a type tag, a tips title, message and two button labels asking
 * for the permission, plus warm texts that direct the user to the system settings. The method then
 * passes the object, the matching PermissionEnum, the callback and the request code to one private
 * method. Whether allow or refuse is called on the callback is decided inside PermissionUtils, not
 * here.
 */
package com.fenridor.yyf.plugin.browser.photo;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenridor.uniplugin.permission.AbsPermissionCallback;
import com.fenridor.uniplugin.permission.PermissionEnum;
import com.fenridor.uniplugin.permission.PermissionUtils;

public class PermissionHelper {


    /**
     * 相机权限判断
     *
     * @param activity 宿主
     * @param callback 回调
     * @param request  请求码
     */
    public static void checkCameraPermission(FragmentActivity activity, AbsPermissionCallback callback, int request) {
        // The string must stay valid input for JSON.parseObject, since a parse error throws before
        // any permission check starts.
        String content = "{type: \"TAKE_PHOTO\",\n" +
                "tipsTitle: \"“云途宝”需使用您的相机权限\",\n" +
                "tipsMessage: \"云途宝App需要使用您的相机权限，用于为您提供终端绑定、扫一扫、结算人认证功能等需相机权限的相关功能使用。\",\n" +
                "tipsPassive: \"不允许\",\n" +
                "tipsPositive: \"好\",\n" +
                "warmTitle: \"权限申请\",\n" +
                "warmMessage: \"为保障终端绑定、扫一扫、结算人认证功能等功能正常使用，请在设置-应用-云途宝-权限中开启相机权限。\",\n" +
                "warmPassive: \"取消\",\n" +
                "warmPositive: \"去设置\",}";
        checkPermission(activity, PermissionEnum.CAMERA, JSON.parseObject(content), callback, request);
    }

    /**
     * 读写权限判断
     *
     * @param activity 宿主
     * @param callback 回调
     * @param request  请求码
     */
    public static void checkWriteReadPermission(FragmentActivity activity, AbsPermissionCallback callback, int request) {
        // Storage variant with the same keys, tagged WRITE_READ and sent with
        // PermissionEnum.WRITE_READ. PhotoHelper calls it before opening the file picker.
        String content = "{type: \"WRITE_READ\",\n" +
                "tipsTitle: \"“云途宝”需使用您的存储权限\",\n" +
                "tipsMessage: \"云途宝APP需要使用您的存储权限，用于为您提供APP更新、码牌照片操作等需存储权限的相关功能使用。\",\n" +
                "tipsPassive: \"不允许\",\n" +
                "tipsPositive: \"好\",\n" +
                "warmTitle: \"权限申请\",\n" +
                "warmMessage: \"为保障APP更新、码牌照片操作等功能正常使用，请在设置-应用-云途宝-权限中开启存储权限。\",\n" +
                "warmPassive: \"取消\",\n" +
                "warmPositive: \"去设置\",}";
        checkPermission(activity, PermissionEnum.WRITE_READ, JSON.parseObject(content), callback, request);
    }

    /**
     * 拍照权限判断
     *
     * @param activity 宿主
     * @param callback 回调
     * @param request  请求码
     */
    public static void checkPhotoPermission(FragmentActivity activity, AbsPermissionCallback callback, int request) {
        // Combined variant whose texts name both camera and storage, sent with
        // PermissionEnum.TAKE_PHOTO. PhotoHelper calls it before launching the camera.
        String content = "{type: \"TAKE_PHOTO\",\n" +
                "tipsTitle: \"“云途宝”需使用您的拍照权限\",\n" +
                "tipsMessage: \"云途宝APP需要使用您的拍照权限，用于为您提供在线客服、点餐功能等需相机、存储的相关功能使用。\",\n" +
                "tipsPassive: \"不允许\",\n" +
                "tipsPositive: \"好\",\n" +
                "warmTitle: \"权限申请\",\n" +
                "warmMessage: \"为保障在线客服、点餐等功能正常使用，请在设置-应用-云途宝-权限中开启相机、存储权限。\",\n" +
                "warmPassive: \"取消\",\n" +
                "warmPositive: \"去设置\",}";
        checkPermission(activity, PermissionEnum.TAKE_PHOTO, JSON.parseObject(content), callback, request);
    }


    /**
     * Every public method funnels through here, passing its arguments to PermissionUtils unchanged
     * apart from the parsed text object.
     */
    private static void checkPermission(FragmentActivity activity, PermissionEnum permissionEnum, JSONObject content, AbsPermissionCallback callback, int request) {
        PermissionUtils.checkPermission(activity, permissionEnum, content, callback, request);
    }

}
