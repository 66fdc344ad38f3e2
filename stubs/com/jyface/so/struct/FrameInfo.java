/*
 * Stand-in for the JY face engine's detection result (com.jyface.so, a vendor's native library, not
 * to be had here): the face rect, head angles in degrees, eye-close and mouth-open values and the
 * liveness (DT) score, the last three on a 0 to 100000 scale.
 */
package com.jyface.so.struct;

import android.graphics.Rect;

public class FrameInfo {
    private final Rect faceRect = new Rect();
    private int yaw;
    private int pitch;
    private int roll;
    private int eyeClose;
    private int mouthOpen;
    private int dtScore;

    public void copy(FrameInfo other) {
        faceRect.set(other.getFaceRect());
        yaw = other.getYaw();
        pitch = other.getPitch();
        roll = other.getRoll();
        eyeClose = other.getEyeClose();
        mouthOpen = other.getMouthOpen();
        dtScore = other.getDTScore();
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public int getYaw() {
        return yaw;
    }

    public int getPitch() {
        return pitch;
    }

    public int getRoll() {
        return roll;
    }

    public int getEyeClose() {
        return eyeClose;
    }

    public int getMouthOpen() {
        return mouthOpen;
    }

    public int getDTScore() {
        return dtScore;
    }
}
