/*
 * Scores one requested liveness action while watching for a different one. currentVerify produces
 * the score, and otherVerify holds verifiers for the remaining actions, which are scored on the
 * same frames. If another action reaches 100 before the requested one does, the result is
 * ActionTask.ERR_WRONG_ACTION. Frame-quality decisions are left entirely to the requested action's
 * verifier.
 */
package com.dalvavex.sdk.live.verify;

import androidx.annotation.NonNull;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.task.ActionTask;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

import java.util.ArrayList;
import java.util.LinkedList;

public class AllType extends Verification {
    public Verification currentVerify;
    /**
     * Holds whichever of HeadNod, HeadShake and MouthOpen were not requested; an EyeClose is never
     * put here.
     */
    public ArrayList<Verification> otherVerify = new ArrayList<>();

    public AllType(@NonNull ActionDifficult actionDifficult, ActionType type) {
        super(actionDifficult, 5);
        // For example, SHAKE gives currentVerify = HeadShake and otherVerify = [HeadNod,
        // MouthOpen], while EYE gives EyeClose with all three head and mouth verifiers as others.
        if (type == ActionType.EYE) {
            this.currentVerify = new EyeClose(actionDifficult);
        }
        if (type == ActionType.NOD) {
            this.currentVerify = new HeadNod(actionDifficult);
        } else {
            this.otherVerify.add(new HeadNod(actionDifficult));
        }
        if (type == ActionType.SHAKE) {
            this.currentVerify = new HeadShake(actionDifficult);
        } else {
            this.otherVerify.add(new HeadShake(actionDifficult));
        }
        if (type == ActionType.MOUTH) {
            this.currentVerify = new MouthOpen(actionDifficult);
        } else {
            this.otherVerify.add(new MouthOpen(actionDifficult));
        }
    }

    @Override
    public int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> previousData, FrameInfo currentFrame) {
        int current = this.currentVerify.featureVerify(actionDifficult, previousData, currentFrame);
        for (int i = 0; i < this.otherVerify.size(); i++) {
            int otherScore = this.otherVerify.get(i).featureVerify(actionDifficult, previousData, currentFrame);
            Log.d(TAG, "other featureVerify:" + otherScore);
            // another action was completed before the requested one
            if (current < 100 && otherScore >= 100) {
                return ActionTask.ERR_WRONG_ACTION;
            }
        }
        // Any score below -1 collapses to -1, so EyeClose's -10603 comes out as -1; the
        // wrong-action code above is returned without this clamp.
        return Math.max(-1, current);
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        return this.currentVerify.saveInfoQuality(frameInfo);
    }
}
