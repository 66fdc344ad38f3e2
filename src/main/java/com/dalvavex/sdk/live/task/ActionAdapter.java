/*
 * ActionTask asks it for the step count and each step's type, difficulty, threshold and time
 * limit, and reports readiness, progress, warnings, completion and failure back through it.
 */
package com.dalvavex.sdk.live.task;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;

import java.util.concurrent.Semaphore;

/**
 * The actions an ActionTask runs and where it reports. The task calls these on its own thread. A
 * callback given the mutex may take its permit to hold the task, which waits until the permit is
 * released again.
 */
public interface ActionAdapter {
    /** The score, 0 to 100, at which the action counts as done. */
    int getThreshold(int step);

    /**
     * Called before each step; the task then waits on the mutex before it drops stale frames and
     * starts scoring.
     */
    void readyToAction(int step, Semaphore mutex);

    /**
     * ActionTask always passes 0 as errCode here and waits on the mutex afterwards.
     */
    void actionComplete(int errCode, int step, Semaphore mutex);

    /**
     * Gets scores of 0 and up, capped at 100.
     */
    void actionProgress(int percentage, int step);

    void onWarningByFace(int errCode, int step, Semaphore mutex);

    /** Seconds the action may take; 0 means no limit. */
    int getTimeOutSecound(int step);

    /** Gets the best kept picture as JPEG bytes. */
    void allActionComplete(byte[] bArr);

    int getCount();

    ActionDifficult getActionDifficult(int step);

    ActionType getActionType(int step);

    void stopByError(int errCode, LiveExecption liveExecption);

    /** How many pictures to keep in the engine's photos at the end. */
    int prepareTakePicCount();

    /**
     * Read only when a frame scores ERR_WRONG_ACTION; false lets that code pass on as a warning.
     */
    boolean stopWhenWrongAction();
}
