/*
 * Supplies empty refuse and goSettings so subclasses need only implement allow.
 */
package com.fenridor.uniplugin.permission;

public abstract class AbsPermissionCallback implements PermissionCallback {

    @Override
    public void refuse() {

    }

    @Override
    public void goSettings() {

    }
}
