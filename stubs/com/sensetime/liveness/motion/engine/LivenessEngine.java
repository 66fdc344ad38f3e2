/*
 * Stand-in for the SenseTime interactive liveness engine (native library
 * interactive_liveness_fortified), which can't be had here. It takes the activity's camera frames
 * and reports the asked motion as done on the next frame, giving that frame as the captured image.
 * It judges no face and no motion.
 */
package com.sensetime.liveness.motion.engine;

public class LivenessEngine {

    /** Told when the asked motion is done, with the frame (NV21) it was captured on. */
    public interface Callback {
        void onMotionDone(int motion, byte[] image, int width, int height);
    }

    private final Callback mCallback;
    private int mMotion = -1;

    public LivenessEngine(Callback callback) {
        mCallback = callback;
    }

    /** Asks for one motion: 0 blink, 1 mouth, 2 nod, 3 shake. */
    public void setMotion(int motion) {
        mMotion = motion;
    }

    /** One camera frame in NV21. */
    public void input(byte[] frame, int width, int height) {
        if (mMotion < 0) {
            return;
        }
        int done = mMotion;
        mMotion = -1;
        mCallback.onMotionDone(done, frame.clone(), width, height);
    }
}
