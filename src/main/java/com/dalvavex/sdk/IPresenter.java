/*
 * A page calls these in lifecycle order: init once, getView for the preview, then onCameraOpened,
 * per-frame updatePreview calls and onCameraClosed, and finally release.
 */
package com.dalvavex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * What a liveness page hands on to its presenter: the camera's state and preview frames, and the
 * view that shows the preview.
 */
public interface IPresenter {
    void init(Context context);

    void onCameraOpened();

    void updatePreview(Bitmap bitmap);

    void onCameraClosed();

    void release();

    View getView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
