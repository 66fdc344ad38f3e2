package com.fenridor.uniplugin.permission;

/**
 * 权限申请的回调
 */
public interface PermissionCallback {

    /**
     * 同意权限
     */
    void allow();

    /**
     * 拒绝权限
     */
    void refuse();

    /**
     * 去设置界面
     */
    void goSettings();
}
