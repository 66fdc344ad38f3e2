/*
 * Outcomes of the usability checks, each with a user-facing message read through getText. SUCCESS
 * carries an empty message.
 */
package com.fenridor.uniplugin.biometric;

public enum UsableType {
    SUCCESS(""),
    ERROR_NULL("系统指纹识别异常"),
    ERROR_VERSION("Android版本号过低"),
    ERROR_HARDWARE("硬件不支持"),
    ERROR_NO_ENROLLED("请前往设置界面注册指纹/人脸"),
    ERROR_NO_FINGER_ENROLLED("请前往设置界面注册指纹"),
    ERROR_SCREEN("锁屏密码未启用");

    private final String text;
    UsableType(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
