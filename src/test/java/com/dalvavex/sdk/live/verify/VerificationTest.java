/*
 * Checks each Verification subclass's featureVerify scores and saveInfoQuality against hand-built
 * FrameInfo values. frame fixes the face rectangle and takes yaw, pitch, roll, eye-close and
 * mouth-open directly. score compares a frame with one neutral earlier frame at the verification's
 * own difficulty.
 */
package com.dalvavex.sdk.live.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.jyface.so.struct.FrameInfo;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frame values are given directly, as the licensed engine would give them. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    static final ActionDifficult EASY = ActionDifficult.EASY;

    static FrameInfo frame(final int yaw, final int pitch, final int roll, final int eyeClose, final int mouthOpen) {
        return new FrameInfo() {
            final Rect rect = new Rect(200, 150, 400, 350);

            @Override public Rect getFaceRect() { return rect; }
            @Override public int getYaw() { return yaw; }
            @Override public int getPitch() { return pitch; }
            @Override public int getRoll() { return roll; }
            @Override public int getEyeClose() { return eyeClose; }
            @Override public int getMouthOpen() { return mouthOpen; }
        };
    }

    /** Scores current against one steady, looking-ahead frame before it. */
    static int score(Verification verification, FrameInfo current) {
        LinkedList<FrameInfo> previous = new LinkedList<>();
        previous.add(frame(0, 0, 0, 0, 0));
        // Passing verification.difficult rather than a fixed level means HARD instances are scored
        // as HARD.
        return verification.featureVerify(verification.difficult, previous, current);
    }

    @Test
    public void eachActionScoresItsOwnMovement() {
        // Eye closure scales the score: 100000 gives 100 and 50000 gives 50.
        assertEquals(100, score(new EyeClose(EASY), frame(0, 0, 0, 100000, 0)));
        assertEquals(50, score(new EyeClose(EASY), frame(0, 0, 0, 50000, 0)));
        // Closed eyes with a yaw of 20, or a pitch of -20, are expected to give -10603 instead of
        // a score.
        assertEquals(-10603, score(new EyeClose(EASY), frame(20, 0, 0, 100000, 0)));
        assertEquals(-10603, score(new EyeClose(EASY), frame(0, -20, 0, 100000, 0)));

        assertEquals(100, score(new HeadShake(EASY), frame(20, 0, 0, 0, 0)));
        // The same yaw of 20 scores 100 at EASY but 66 at HARD. Adding a pitch of 15 gives -1.
        assertEquals(66, score(new HeadShake(ActionDifficult.HARD), frame(20, 0, 0, 0, 0)));
        assertEquals(-1, score(new HeadShake(EASY), frame(20, 15, 0, 0, 0)));

        assertEquals(100, score(new HeadNod(EASY), frame(0, -15, 0, 0, 0)));
        // A nod counts with pitch either way: -15 at EASY gives 100 and +15 at HARD gives 60.
        // Combined with a yaw of 15 it gives -1.
        assertEquals(60, score(new HeadNod(ActionDifficult.HARD), frame(0, 15, 0, 0, 0)));
        assertEquals(-1, score(new HeadNod(EASY), frame(15, 15, 0, 0, 0)));

        assertEquals(100, score(new MouthOpen(EASY), frame(0, 0, 0, 0, 100000)));
        // An open mouth with a yaw of -20 gets the same -10603 as a turned-head blink.
        assertEquals(-10603, score(new MouthOpen(EASY), frame(-20, 0, 0, 0, 100000)));
    }

    @Test
    public void aFaceTurnedEitherWayIsNotSaved() {
        // Yaw, pitch and roll of magnitude 10 are accepted for saving; a roll of -20 is not.
        assertTrue(new HeadShake(EASY).saveInfoQuality(frame(10, -10, 10, 0, 0)));
        assertFalse(new HeadShake(EASY).saveInfoQuality(frame(0, 0, -20, 0, 0)));
    }

    @Test
    public void anotherActionDoneFirstIsWrong() {
        // a shake while asked to blink, a nod while asked to shake
        assertEquals(-10618, score(new AllType(EASY, ActionType.EYE), frame(25, 0, 0, 0, 0)));
        assertEquals(-10618, score(new AllType(EASY, ActionType.SHAKE), frame(0, 15, 0, 0, 0)));
        assertEquals(-10618, score(new AllType(EASY, ActionType.NOD), frame(0, 0, 0, 0, 100000)));
        // the requested action, or a blink while asked for another, is not
        assertEquals(100, score(new AllType(EASY, ActionType.SHAKE), frame(20, 0, 0, 0, 0)));
        assertEquals(100, score(new AllType(EASY, ActionType.MOUTH), frame(0, 0, 0, 0, 100000)));
        // A blink while asked to nod scores 0, which counts as neither wrong nor progress.
        assertEquals(0, score(new AllType(EASY, ActionType.NOD), frame(0, 0, 0, 100000, 0)));
    }
}
