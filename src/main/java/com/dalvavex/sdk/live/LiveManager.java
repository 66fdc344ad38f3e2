/*
 * Holds one eager instance that forwards every call to the JYManager singleton, so init, frame
 * reads and release all act on the same engine.
 */
package com.dalvavex.sdk.live;

import com.jyface.so.JYManager;
import com.jyface.so.Log;
import com.jyface.so.struct.FrameInfo;

/**
 * The SDK's access to the face engine.
 */
public class LiveManager {
    public static final String TAG = "LM";
    /** The engine has no face detection to give. */
    public static final int NO_FRAME = -5003;

    private static final LiveManager INSTANCE = new LiveManager();

    /**
     * Built at class load, so every caller gets the same instance without locking.
     */
    public static LiveManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        // A failed init is only logged; callers get no signal and no exception.
        if (!JYManager.getInstance().init()) {
            Log.d(TAG, "engine init fail");
        }
    }

    public void release() {
        JYManager.getInstance().release();
    }

    /**
     * Fills frameInfo from the engine's latest detection. Returns 0, or NO_FRAME when there is none.
     */
    public int getFrameValue(FrameInfo frameInfo) {
        return JYManager.getInstance().getFaceInfo(frameInfo) ? 0 : NO_FRAME;
    }
}
