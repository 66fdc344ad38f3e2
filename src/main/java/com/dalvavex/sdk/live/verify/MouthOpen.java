/*
 * Rejects any frame whose absolute yaw, pitch or roll reaches 15 by returning -10603; otherwise
 * the score is the largest mouth-open gap against the earlier frames, one point per 1000 of
 * difference.
 */
package com.dalvavex.sdk.live.verify;

import androidx.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

/**
 * Scores a mouth opening by how far the current mouth-open value has moved from earlier frames,
 * while the face looks at the camera.
 */
public class MouthOpen extends Verification {
    public static final String TAG = "MouthOpen";
    /**
     * Here it bounds the angles themselves, not their change between frames.
     */
    public final int RANGE_TOWARDS = 15;

    public MouthOpen(@NonNull ActionDifficult actionDifficult) {
        super(actionDifficult, 5);
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        // only pictures with the mouth closed are kept
        return super.saveInfoQuality(frameInfo) && frameInfo.getMouthOpen() == 0;
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> previousData, FrameInfo current) {
        // face is turned too far from the camera
        if (Math.abs(current.getYaw()) >= RANGE_TOWARDS || Math.abs(current.getPitch()) >= RANGE_TOWARDS || Math.abs(current.getRoll()) >= RANGE_TOWARDS) {
            Log.d(TAG, "toward fail: " + current.getYaw() + " | " + current.getPitch() + " | " + current.getRoll());
            return -10603;
        }
        // as for EyeClose: a difference of 100000 scores 100
        int score = 0;
        for (FrameInfo previous : previousData) {
            // Example: 20000 then 75400 gives 55400/100.0 = 554, divided by 10 is 55; there is no
            // cap, so a gap of 150000 scores 150.
            score = Math.max(score, Math.round(Math.abs(current.getMouthOpen() - previous.getMouthOpen()) / 100.0f) / 10);
        }
        return score;
    }
}
