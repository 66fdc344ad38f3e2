/*
 * Compares the current frame with each earlier one in previousData: any yaw or roll gap of 15 or
 * more returns -1 at once, otherwise the largest pitch gap, scaled so the difficulty's swing range
 * scores 100, is returned capped at 100.
 */
package com.dalvavex.sdk.live.verify;

import androidx.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

/**
 * Scores a nod by how far the pitch has swung from earlier frames, as long as yaw and roll stay
 * steady.
 */
public class HeadNod extends Verification {
    public static final String TAG = "HeadNod";
    public final int RANGE_TOWARDS = 15;

    public HeadNod(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult, 5);
    }

    /** The pitch swing that scores 100: 15 degrees for EASY, 25 for HARD. */
    private int getSwingRange(ActionDifficult actionDifficult) {
        return actionDifficult == ActionDifficult.HARD ? 25 : 15;
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> previousData, FrameInfo current) {
        // With no earlier frames the loop is skipped and the score is 0.
        int score = 0;
        for (FrameInfo previous : previousData) {
            // a shake or a tilt on the way is not a nod
            if (Math.abs(previous.getYaw() - current.getYaw()) >= RANGE_TOWARDS || Math.abs(previous.getRoll() - current.getRoll()) >= RANGE_TOWARDS) {
                return -1;
            }
            // Integer division; example: pitch 3 then 12 gives 9*100/15 = 60 on EASY and 9*100/25
            // = 36 on HARD.
            score = Math.max(score, Math.abs(current.getPitch() - previous.getPitch()) * 100 / getSwingRange(actionDifficult));
        }
        return Math.min(100, score);
    }
}
