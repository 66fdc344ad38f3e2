/*
 * Frames come in through pushData on the caller's thread and are taken on the task's own thread,
 * so the two threads share only the one-slot queue and the volatile running flag. After adapter
 * callbacks the task thread passes through the shared semaphore, which lets a callback hold it
 * until its work on another thread is done. stopTask needs startTask first, since it interrupts
 * the thread startTask made.
 */
package com.dalvavex.sdk.live.task;

import android.os.SystemClock;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.verify.AllType;
import com.dalvavex.sdk.live.verify.Verification;
import com.dalvavex.sdk.utils.BmpUtils;
import com.jyface.so.JYManager;
import com.jyface.so.Log;
import com.jyface.so.struct.BitmapInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Runs the adapter's actions in order on its own thread, one Verification per action. Each action
 * gets the newest pushed frames until its score reaches the threshold; it stops the check when its
 * time runs out, or on a wrong action when the adapter says so. At the end the kept pictures go to
 * the engine's photos and the first of them to allActionComplete.
 */
public class ActionTask {
    public static final String TAG = "AT";
    /** The action was not done within getTimeOutSecound. */
    public static final int ERR_TIMEOUT = -10604;
    /** Another action was done before the requested one (from AllType). */
    public static final int ERR_WRONG_ACTION = -10618;

    public final ActionAdapter adapter;
    /**
     * Capacity one: a slow verifier never works through a backlog, it always gets the latest
     * frame.
     */
    private final BlockingQueue<BitmapInfo> frames = new ArrayBlockingQueue<>(1);
    /**
     * One permit shared with every callback; while a callback holds it, await blocks.
     */
    private final Semaphore mutex = new Semaphore(1);
    private volatile boolean running;
    private Thread thread;

    public ActionTask(ActionAdapter adapter) {
        this.adapter = adapter;
    }

    public void startTask() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runActions();
                } catch (InterruptedException e) {
                    Log.d(TAG, "stopped");
                }
            }
        }, "ActionTask");
        thread.start();
    }

    public void stopTask() {
        // Cleared before the interrupt so that allActionComplete is skipped even if the last step
        // has just passed; the interrupt wakes a blocked poll or acquire, whose
        // InterruptedException ends run with a log line.
        running = false;
        thread.interrupt();
    }

    /** Only the newest frame waits; an older one not yet taken is dropped. */
    public void pushData(BitmapInfo bitmapInfo) {
        // With a single producer the slot is empty after clear, so offer, which never blocks, puts
        // the new frame in.
        frames.clear();
        frames.offer(bitmapInfo);
    }

    protected Verification newVerification(ActionDifficult difficult, ActionType type) {
        return new AllType(difficult, type);
    }

    private void runActions() throws InterruptedException {
        List<BitmapInfo> pictures = new ArrayList<>();
        // getCount is read on every pass; with a count of 0 nothing is kept and allActionComplete
        // gets an empty array.
        for (int step = 0; step < adapter.getCount(); step++) {
            Verification verification = newVerification(adapter.getActionDifficult(step), adapter.getActionType(step));
            adapter.readyToAction(step, mutex);
            await();
            // frames taken before the action was shown don't count
            frames.clear();
            if (!runAction(step, verification)) {
                return;
            }
            pictures.addAll(verification.getSaveInfos());
            adapter.actionComplete(0, step, mutex);
            await();
        }
        List<BitmapInfo> photos = JYManager.getInstance().getPhotos();
        // Example: three steps keeping two pictures each give six; with prepareTakePicCount 1 only
        // the first of them goes into the engine's photos.
        int count = Math.min(adapter.prepareTakePicCount(), pictures.size());
        photos.addAll(pictures.subList(0, count));
        BitmapInfo first = count > 0 ? pictures.get(0) : null;
        // If stopTask ran after the last step finished, running is false and success is not
        // reported.
        if (running) {
            adapter.allActionComplete(first == null ? new byte[0]
                : BmpUtils.rgbBufToJpeg(first.getData(), first.getWidth(), first.getHeight()));
        }
    }

    /** Returns true once the action is done, false when the check stopped. */
    private boolean runAction(int step, Verification verification) throws InterruptedException {
        // Seconds to milliseconds in long arithmetic; 0 or less turns the timeout off.
        long timeOut = adapter.getTimeOutSecound(step) * 1000L;
        int threshold = adapter.getThreshold(step);
        long start = SystemClock.elapsedRealtime();
        while (running) {
            if (timeOut > 0 && SystemClock.elapsedRealtime() - start >= timeOut) {
                adapter.stopByError(ERR_TIMEOUT, new LiveExecption("step " + step + " timed out"));
                return false;
            }
            // A bounded wait keeps the loop checking running and the timeout every 100 ms even
            // when no frames arrive.
            BitmapInfo frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame == null) {
                continue;
            }
            JYManager.getInstance().detect(frame);
            int code = verification.verify(frame);
            Log.d(TAG, "step " + step + " verify:" + code);
            // When stopWhenWrongAction is false this code falls into the warning branch, since it
            // is below -1.
            if (code == ERR_WRONG_ACTION && adapter.stopWhenWrongAction()) {
                adapter.stopByError(code, new LiveExecption("step " + step + " wrong action"));
                return false;
            }
            // Codes below -1 are warnings and pause on the mutex, -1 is ignored, 0 and up are
            // scores; example: threshold 90 with code 80 reports 80 and waits for more frames.
            if (code < -1) {
                adapter.onWarningByFace(code, step, mutex);
                await();
            } else if (code >= 0) {
                adapter.actionProgress(Math.min(code, 100), step);
                if (code >= threshold) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits while a callback holds the mutex. */
    private void await() throws InterruptedException {
        // acquire then release: passes straight through when the permit is free and hands it back
        // so the next callback can take it.
        mutex.acquire();
        mutex.release();
    }
}
