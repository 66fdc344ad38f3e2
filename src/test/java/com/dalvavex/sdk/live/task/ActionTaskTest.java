/*
 * Runs ActionTask over scripted verification codes and checks the order of its adapter callbacks.
 * The adapter serves the actions, time-out and stop flag from fields that each test sets, and logs
 * every callback as a short string in events. allActionComplete and stopByError count down end,
 * which ends the loop in run. newVerification is overridden so each action's verify polls its next
 * code from script instead of scoring a real frame.
 */
package com.dalvavex.sdk.live.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.presenter.LivePresenter;
import com.dalvavex.sdk.live.verify.Verification;
import com.jyface.so.JYManager;
import com.jyface.so.struct.BitmapInfo;
import com.jyface.so.struct.FrameInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Each action's verify answers from a script, as it would for the engine's frames. */
@RunWith(RobolectricTestRunner.class)
public class ActionTaskTest {

    /**
     * The list is synchronized, and the end is signalled through a latch, because the callbacks
     * can arrive on another thread while run is waiting.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds one queue of codes per action type, consumed one code per verify call. An exhausted
     * queue answers -1.
     */
    final Map<ActionType, LinkedList<Integer>> script = new EnumMap<>(ActionType.class);
    final CountDownLatch end = new CountDownLatch(1);
    ActionType[] actions;
    /**
     * Stays 0 unless a test sets it; only stopsWhenTimeRunsOut sets it, to 10.
     */
    int timeOut;
    boolean stopWhenWrong;

    /**
     * The adapter reads actions, timeOut and stopWhenWrong when it is called, so run must assign
     * actions before startTask.
     */
    final ActionAdapter adapter = new LivePresenter.SimpleActionAdapter() {
        @Override public int getCount() { return actions.length; }
        @Override public ActionDifficult getActionDifficult(int i) { return ActionDifficult.EASY; }
        @Override public ActionType getActionType(int i) { return actions[i]; }
        @Override public int getTimeOutSecound(int step) { return timeOut; }
        @Override public int prepareTakePicCount() { return 1; }
        @Override public boolean stopWhenWrongAction() { return stopWhenWrong; }
        @Override public void readyToAction(int step, Semaphore mutex) { events.add("ready " + step); }
        @Override public void actionComplete(int errCode, int step, Semaphore mutex) { events.add("done " + step); }
        @Override public void onWarningByFace(int errCode, int step, Semaphore mutex) { events.add("warn " + errCode); }

        @Override
        public void allActionComplete(byte[] bArr) {
            // Logs whether the final bytes are non-empty; the tests expect "all true".
            events.add("all " + (bArr.length > 0));
            end.countDown();
        }

        @Override
        public void stopByError(int errCode, LiveExecption liveExecption) {
            events.add("stop " + errCode);
            end.countDown();
        }
    };

    /** Runs the actions on frames pushed every 20 ms while the clock moves on by 200 ms. */
    List<String> run(ActionType... actions) throws InterruptedException {
        this.actions = actions;
        // The anonymous ActionTask swaps in scripted verifications, so each step's result depends
        // only on the queue for its action type.
        ActionTask task = new ActionTask(adapter) {
            @Override
            protected Verification newVerification(ActionDifficult difficult, final ActionType type) {
                return new Verification(difficult, 5) {
                    @Override
                    public int verify(BitmapInfo bitmapInfo) {
                        // A type that was never given codes has a null queue here, so every action
                        // passed to run needs a script first.
                        Integer code = script.get(type).poll();
                        // Only frames with a non-negative code go to the save list, as a frame
                        // that passes a real check would.
                        if (code != null && code >= 0) {
                            getSaveInfos().add(bitmapInfo);
                        }
                        return code == null ? -1 : code;
                    }

                    @Override
                    public int featureVerify(ActionDifficult d, LinkedList<FrameInfo> cachInfos, FrameInfo currentInfo) {
                        // Stubbed to -1; the scripted verify above already decides each frame's
                        // result.
                        return -1;
                    }
                };
            }
        };
        task.startTask();
        // At most 500 frames. Each one moves the Robolectric system clock by 200 ms and waits up
        // to 20 ms of real time for end, so a run can span up to 100 s of clock time.
        for (int i = 0; i < 500 && end.getCount() > 0; i++) {
            task.pushData(new BitmapInfo(new byte[12], 2, 2));
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            end.await(20, TimeUnit.MILLISECONDS);
        }
        task.stopTask();
        // The events are returned whether or not end was reached, so a run that never finishes
        // shows up as a mismatched list.
        return events;
    }

    void given(ActionType type, Integer... codes) {
        script.put(type, new LinkedList<>(Arrays.asList(codes)));
    }

    @Test
    public void runsActionsInOrderAndKeepsPicture() throws Exception {
        // JYManager is a getInstance singleton, so its photo list is cleared to count only this
        // run's picture.
        JYManager.getInstance().getPhotos().clear();
        // EYE needs three verifies (-1, then 50, then 100) to complete step 0. SHAKE's -5004 is
        // expected to surface as a warning before its 100 completes step 1.
        given(ActionType.EYE, -1, 50, 100);
        given(ActionType.SHAKE, -5004, 100);
        given(ActionType.NOD, 100);
        assertEquals(Arrays.asList("ready 0", "done 0", "ready 1", "warn -5004", "done 1", "ready 2", "done 2", "all true"),
            run(ActionType.EYE, ActionType.SHAKE, ActionType.NOD));
        // One photo is expected, matching prepareTakePicCount of 1.
        assertEquals(1, JYManager.getInstance().getPhotos().size());
    }

    @Test
    public void stopsWhenTimeRunsOut() throws Exception {
        timeOut = 10;
        // None of the three 99s is expected to complete the step, and after them the empty queue
        // answers -1. With timeOut 10 and 200 ms per frame, the limit passes after about 50
        // frames, well inside the 500-frame loop.
        given(ActionType.EYE, 99, 99, 99);
        assertEquals(Arrays.asList("ready 0", "stop " + ActionTask.ERR_TIMEOUT), run(ActionType.EYE));
    }

    @Test
    public void stopsOnWrongActionOnlyWhenAsked() throws Exception {
        stopWhenWrong = true;
        // -10618 is the wrong-action code that VerificationTest expects from AllType. With
        // stopWhenWrong set, the task is expected to stop on it, and the 100 after it is never
        // used.
        given(ActionType.MOUTH, -10618, 100);
        assertEquals(Arrays.asList("ready 0", "stop -10618"), run(ActionType.MOUTH));
    }

    @Test
    public void warnsOfWrongActionOtherwise() throws Exception {
        given(ActionType.MOUTH, -10618, 100);
        // Without the flag, the same code becomes a warning and the following 100 completes the
        // action.
        assertEquals(Arrays.asList("ready 0", "warn -10618", "done 0", "all true"), run(ActionType.MOUTH));
    }
}
