/*
 * Compares the current frame with each earlier one in previousData: any pitch or roll gap of 15 or
 * more returns -1 at once, otherwise the largest yaw gap, scaled so the difficulty's swing range
 * scores 100, is returned capped at 100.
 */
package com.dalvavex.sdk.live.verify;

import androidx.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

/**
 * Scores a head shake by how far the yaw has swung from earlier frames, as long as pitch and roll
 * stay steady.
 */
public class HeadShake extends Verification {
    public static final String TAG = "HeadShake";
    public final int RANGE_TOWARDS = 15;

    public HeadShake(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult, 5);
    }

    /** The yaw swing that scores 100: 20 degrees for EASY, 30 for HARD. */
    private int getSwingRange(ActionDifficult actionDifficult) {
        return actionDifficult == ActionDifficult.HARD ? 30 : 20;
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> previousData, FrameInfo current) {
        int score = 0;
        for (FrameInfo previous : previousData) {
            // a nod or a tilt on the way is not a shake
            if (Math.abs(previous.getPitch() - current.getPitch()) >= RANGE_TOWARDS || Math.abs(previous.getRoll() - current.getRoll()) >= RANGE_TOWARDS) {
                return -1;
            }
            // Example: yaw -5 then 10 gives 15*100/20 = 75 on EASY and 15*100/30 = 50 on HARD; a
            // 25-degree swing on EASY computes 125 and is capped to 100.
            score = Math.max(score, Math.abs(current.getYaw() - previous.getYaw()) * 100 / getSwingRange(actionDifficult));
        }
        return Math.min(100, score);
    }
}
