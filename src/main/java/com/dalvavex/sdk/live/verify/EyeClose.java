/*
 * Scores eye closing from the change in a per-frame eye-close value. A frame is scored only when
 * the face is turned less than 15 on each angle and its face box and pose barely differ from the
 * newest history frame; otherwise the result is -10603 for a turned face or -1 for movement. The
 * score comes from the largest difference between the current value and any frame in previousData.
 * Only frames whose eye-close value is 0 are accepted as quality frames.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

public class EyeClose extends Verification {
    public static final String TAG = "EyeClose";
    /**
     * Largest allowed relative change in face-box area between the newest history frame and the
     * current one.
     */
    public final float RANGE_SIZE = 0.3f;
    /**
     * Largest allowed shift of the face-box centre on either axis, in Rect coordinates; the easy
     * limit is 10 and the hard limit is 5.
     */
    public final int RANGE_LOCATION_EASY = 10;
    public final int RANGE_LOCATION_HARD = 5;
    /**
     * Used both as the absolute pose limit and as the limit on frame-to-frame pose change.
     */
    public final int RANGE_TOWARDS = 15;

    public EyeClose(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult, 5);
    }

    private float getSizeRange() {
        return RANGE_SIZE;
    }

    private int getLocationRange(ActionDifficult actionDifficult) {
        // The mapping follows enum declaration order. Any difficulty past the second gives 0, and
        // because an absolute offset is always >= 0, locationCompare then always fails.
        switch (actionDifficult.ordinal()) {
            case 0:
                return RANGE_LOCATION_EASY;
            case 1:
                return RANGE_LOCATION_HARD;
            default:
                return 0;
        }
    }

    private int getTowardsRange() {
        return RANGE_TOWARDS;
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        // Besides the base checks, a saved frame must have eye-close exactly 0.
        return super.saveInfoQuality(frameInfo) && frameInfo.getEyeClose() == 0;
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> previousData, FrameInfo current) {
        // face is turned too far from the camera
        if (!toward(current)) {
            return -10603;
        }
        // LinkedList.getLast throws NoSuchElementException on an empty list, so the history must
        // hold at least one frame once the pose check has passed.
        Rect previousRect = previousData.getLast().getFaceRect();
        Rect currentRect = current.getFaceRect();
        // The checks short-circuit in this order, so only the first failing one logs before -1 is
        // returned.
        if (sizeCompare(previousRect, currentRect) && locationCompare(actionDifficult, previousRect, currentRect) && towardCompare(previousData.getLast(), current)) {
            return getEyeCloseScore(previousData, current);
        }
        return -1;
    }

    private boolean sizeCompare(Rect previousRect, Rect currentRect) {
        // A zero-area current box is rejected before it could be used as a divisor.
        if (currentRect.width() == 0 || currentRect.height() == 0) {
            Log.d(TAG, "sizeCompare fail: width or height 为0");
            return false;
        } else if (!(Math.abs(1.0f - ((previousRect.width() * previousRect.height()) * 1.0f) / (currentRect.width() * currentRect.height())) > getSizeRange())) {
            return true;
        } else {
            Log.d(TAG, "sizeCompare fail: size变化=" + Math.abs(1.0f - ((previousRect.width() * previousRect.height()) * 1.0f) / (currentRect.width() * currentRect.height())));
            return false;
        }
    }

    private boolean locationCompare(ActionDifficult actionDifficult, Rect previousRect, Rect currentRect) {
        int locationRange = getLocationRange(actionDifficult);
        // Centres use integer halves (left + width/2). On the first difficulty, a shift of 9
        // passes and a shift of 10 fails.
        if (Math.abs((previousRect.left + (previousRect.width() / 2)) - (currentRect.left + (currentRect.width() / 2))) >= locationRange || Math.abs((previousRect.top + (previousRect.height() / 2)) - (currentRect.top + (currentRect.height() / 2))) >= locationRange) {
            Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs((previousRect.left + (previousRect.width() / 2)) - (currentRect.left + (currentRect.width() / 2))) + " | 中心Y偏移" + Math.abs((previousRect.top + (previousRect.height() / 2)) - (currentRect.top + (currentRect.height() / 2))));
            return false;
        }
        return true;
    }

    /**
     * Checks the current frame alone and runs before previousData is touched, so a turned face
     * returns -10603 even when the history is empty.
     */
    private boolean toward(FrameInfo current) {
        int towardsRange = getTowardsRange();
        // Each angle's magnitude must be below 15.
        if (Math.abs(current.getYaw()) < towardsRange && Math.abs(current.getPitch()) < towardsRange && Math.abs(current.getRoll()) < towardsRange) {
            return true;
        }
        Log.d(TAG, "toward fail: 水平倾斜" + current.getYaw() + " | 垂直倾斜" + current.getPitch() + " | 倾斜倾斜" + current.getRoll());
        return false;
    }

    private boolean towardCompare(FrameInfo previousFrame, FrameInfo currentFrame) {
        int towardsRange = getTowardsRange();
        // For example, yaw moving from 5 to -9 changes by 14 and passes, while moving to -10
        // changes by 15 and fails.
        if (Math.abs(previousFrame.getYaw() - currentFrame.getYaw()) < towardsRange && Math.abs(previousFrame.getPitch() - currentFrame.getPitch()) < towardsRange && Math.abs(previousFrame.getRoll() - currentFrame.getRoll()) < towardsRange) {
            return true;
        }
        Log.d(TAG, "towardCompare fail: 水平变化" + Math.abs(previousFrame.getYaw() - currentFrame.getYaw()) + " | 垂直变化" + Math.abs(previousFrame.getPitch() - currentFrame.getPitch()) + " | 倾斜变化" + Math.abs(previousFrame.getRoll() - currentFrame.getRoll()));
        return false;
    }

    private int getEyeCloseScore(LinkedList<FrameInfo> previousData, FrameInfo current) {
        int currentEyeClose = current.getEyeClose();
        int closeScore = 0;
        for (int i = 0; i < previousData.size(); i++) {
            // Each difference is divided by 100, rounded, then integer-divided by 10. A difference
            // of 940 gives round(9.4)=9, then 0; 950 gives 10, then 1; 5000 gives 50, then 5.
            int score = Math.round(Math.abs(currentEyeClose - previousData.get(i).getEyeClose()) / 100.0f) / 10;
            if (score > closeScore) {
                closeScore = score;
            }
        }
        Log.d(TAG, "当前帧分数：" + currentEyeClose);
        return closeScore;
    }
}
