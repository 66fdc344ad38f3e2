/*
 * Lists the permission groups; each constant's value equals its own name and serves as the key of
 * its "explanation shown" flag.
 */
package com.fenridor.uniplugin.permission;

/**
 * 权限类型，value 作为“已弹过说明框”标记的 key
 */
public enum PermissionEnum {
    LOCATION("LOCATION"),
    CAMERA_MICROPHONE("CAMERA_MICROPHONE"),
    CAMERA("CAMERA"),
    PHONE("PHONE"),
    WRITE_READ("WRITE_READ"),
    TAKE_PHOTO("TAKE_PHOTO");

    private final String value;

    PermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
