/*
 * Ties the one option, FONT, to the front-camera facing value that LiveFragment.openCamera
 * compares with each camera's CameraInfo.facing.
 */
package com.dalvavex.sdk;

import android.hardware.Camera;

/**
 * Which camera a liveness check opens.
 */
public enum CameraType {
    FONT(Camera.CameraInfo.CAMERA_FACING_FRONT);

    public final int facing;

    CameraType(int facing) {
        this.facing = facing;
    }
}
