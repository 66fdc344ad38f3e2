/*
 * Connects the camera lifecycle to a liveness ActionTask. startWork arms a pending start request,
 * which runs once the camera is open and is posted to taskHandler so that startTask builds and
 * starts a fresh ActionTask. updatePreview then converts each preview bitmap to an RGB buffer and
 * pushes it into that task. onCameraClosed and stopWork stop the task. started and actionTask are
 * only read or changed while holding lock, so a frame is never pushed to a task that is being torn
 * down. init and release only forward to the LiveManager singleton.
 */
package com.dalvavex.sdk.live.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavex.sdk.IPresenter;
import com.dalvavex.sdk.live.LiveManager;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.task.ActionAdapter;
import com.dalvavex.sdk.live.task.ActionTask;
import com.dalvavex.sdk.utils.BmpUtils;
import com.jyface.so.Log;
import com.jyface.so.struct.BitmapInfo;

import java.util.concurrent.Semaphore;

public class LivePresenter implements IPresenter {
    public final String TAG = "LP";
    public ActionAdapter adapter;
    public ActionTask actionTask;
    public Handler taskHandler;
    /**
     * True from a successful startTask until the matching stopTask; updatePreview drops frames
     * while it is false.
     */
    public boolean started;
    /**
     * Decides whether startWork can run its request at once; it is cleared only after the task has
     * been stopped.
     */
    public boolean isCameraOpened;
    public Object lock;
    /**
     * Pending start request, non-null from startWork until the posted runnable clears it just
     * before starting the task.
     */
    public Runnable taskRunnable;

    public LivePresenter(ActionAdapter adapter) {
        // The no-argument Handler binds to the constructing thread's Looper, so startTask always
        // runs on that thread.
        this.taskHandler = new Handler();
        this.lock = new Object();
        this.adapter = adapter;
    }

    @Override
    public void init(Context context) {
        Log.d(TAG, "init");
        LiveManager.getInstance().init();
    }

    @Override
    public void onCameraOpened() {
        Log.d(TAG, "onCameraOpened");
        this.isCameraOpened = true;
        // A start requested before the camera opened is carried out here.
        if (this.taskRunnable != null) {
            this.taskRunnable.run();
        }
    }

    private void startTask() {
        Log.d(TAG, "startTask");
        synchronized (this.lock) {
            // Repeated starts are no-ops; each real start builds a new ActionTask, because
            // stopTask discards the old one.
            if (!this.started) {
                this.actionTask = new ActionTask(this.adapter);
                this.actionTask.startTask();
                this.started = true;
            }
        }
    }

    private synchronized void stopTask() {
        Log.d(TAG, "stopTask");
        synchronized (this.lock) {
            // Stopping before any start, or stopping twice, does nothing, so actionTask is never
            // dereferenced while null.
            if (this.started) {
                this.actionTask.stopTask();
                this.actionTask = null;
                this.started = false;
            }
        }
    }

    @Override
    public void updatePreview(Bitmap bitmap) {
        Log.d(TAG, "updatePreview");
        synchronized (this.lock) {
            if (this.started) {
                // The flat RGB buffer carries no dimensions, so width and height travel alongside
                // it in BitmapInfo.
                byte[] rgb = BmpUtils.bmpToRGBBuf(bitmap);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                this.actionTask.pushData(new BitmapInfo(rgb, w, h));
            }
        }
    }

    @Override
    public void onCameraClosed() {
        Log.d(TAG, "onCameraClosed");
        stopTask();
        this.isCameraOpened = false;
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        LiveManager.getInstance().release();
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare TextureView built from the inflater's context; container and savedInstanceState
        // are not used.
        return new TextureView(inflater.getContext());
    }

    public void startWork() {
        Log.d(TAG, "startWork");
        // Runs now if the camera is already open, otherwise once onCameraOpened fires
        this.taskRunnable = new Runnable() {
            @Override
            public void run() {
                // Posting means startTask runs on the handler's thread whichever thread called
                // onCameraOpened or startWork; clearing taskRunnable first keeps a later
                // camera-open from replaying the request.
                LivePresenter.this.taskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LivePresenter.this.taskRunnable = null;
                        LivePresenter.this.startTask();
                    }
                });
            }
        };
        if (this.isCameraOpened) {
            this.taskRunnable.run();
        }
    }

    /**
     * Only stops a running task; a taskRunnable armed while the camera was closed stays pending.
     */
    public void stopWork() {
        Log.d(TAG, "stopWork");
        stopTask();
    }

    /**
     * Supplies defaults for the optional callbacks (threshold 100, timeout 0, no-op notifications)
     * and leaves seven methods for subclasses.
     */
    public static abstract class SimpleActionAdapter implements ActionAdapter {
        @Override
        public int getThreshold(int i) {
            // The same threshold of 100 for every step index.
            return 100;
        }

        @Override
        public void readyToAction(int step, Semaphore mutex) {
        }

        @Override
        public void actionComplete(int errCode, int step, Semaphore mutex) {
        }

        @Override
        public void actionProgress(int percentage, int step) {
        }

        @Override
        public void onWarningByFace(int errCode, int step, Semaphore mutex) {
        }

        @Override
        public int getTimeOutSecound(int step) {
            return 0;
        }

        @Override
        public abstract void allActionComplete(byte[] bArr);

        @Override
        public abstract int getCount();

        @Override
        public abstract ActionDifficult getActionDifficult(int i);

        @Override
        public abstract ActionType getActionType(int i);

        @Override
        public abstract void stopByError(int errCode, LiveExecption liveExecption);

        @Override
        public abstract int prepareTakePicCount();

        @Override
        public abstract boolean stopWhenWrongAction();
    }
}
