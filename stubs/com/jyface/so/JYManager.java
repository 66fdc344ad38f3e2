/*
 * Stand-in for the JY face engine (com.jyface.so, a vendor's native library with a licence server,
 * not to be had here). Licence activation has no server to ask, so it is always refused; an
 * unlicensed engine loads no detector and detects no face, so it never gives frame values.
 */
package com.jyface.so;

import android.content.Context;

import com.jyface.so.struct.BitmapInfo;
import com.jyface.so.struct.FrameInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JYManager {
    private static final JYManager INSTANCE = new JYManager();

    private final List<BitmapInfo> photos = Collections.synchronizedList(new ArrayList<BitmapInfo>());

    public static JYManager getInstance() {
        return INSTANCE;
    }

    /** Activates the engine's licence with the member key: always refused here. */
    public static boolean initialize(Context context, String key) {
        Log.d("JYManager", "licence activation refused");
        return false;
    }

    /** Loads the face detector; without a licence it does not load. */
    public boolean init() {
        return false;
    }

    public void release() {
    }

    /** Detects the face in an RGB frame; without a licence nothing is detected. */
    public boolean detect(BitmapInfo frame) {
        return false;
    }

    /** Copies the latest detection into out; false when there is none. */
    public boolean getFaceInfo(FrameInfo out) {
        return false;
    }

    /** The pictures kept from the latest check. */
    public List<BitmapInfo> getPhotos() {
        return photos;
    }
}
