/*
 * A process-wide singleton list of image byte arrays: setImageResult replaces the whole contents
 * and clear empties it. getImageResult returns the live list itself, so callers see later changes
 * and can change it.
 */
package com.sensetime.liveness.motion;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the JPEG images that the last successful liveness check captured, one per motion, in the
 * order of the motions.
 */
public final class ImageManager {
    private static final ImageManager INSTANCE = new ImageManager();

    private final List<byte[]> mImageResult = new ArrayList<>();

    private ImageManager() {
    }

    public static ImageManager getInstance() {
        return INSTANCE;
    }

    public List<byte[]> getImageResult() {
        return mImageResult;
    }

    public void setImageResult(List<byte[]> images) {
        mImageResult.clear();
        // The entries are added as given, so the same array references are held.
        mImageResult.addAll(images);
    }

    public void clear() {
        mImageResult.clear();
    }
}
