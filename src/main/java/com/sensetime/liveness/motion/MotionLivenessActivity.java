/*
 * Runs the motion check as a small state machine around mStep: onCreate builds the preview and
 * prompt views, then startDetection opens the front camera and nextMotion asks for the first
 * motion. Each preview frame goes to LivenessEngine, whose onMotionDone callback turns the
 * captured frame into a JPEG and moves to the next step, restarting the per-motion timeout. The
 * camera and the preview surface can become ready in either order, and whichever comes second
 * starts the preview. Speech is optional and may initialise after the first prompt, in which case
 * onInit speaks the current one.
 */
package com.sensetime.liveness.motion;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sensetime.liveness.motion.engine.LivenessEngine;
import com.sensetime.liveness.motion.type.LivenessDetectionConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 动作活体检测页面
 * Runs the motions of the configuration in order, each within the detect timeout. On success the
 * captured images (JPEG, one per motion) go to ImageManager and the result is RESULT_OK; a timeout,
 * a denied camera or back finishes with RESULT_CANCELED.
 */
public class MotionLivenessActivity extends Activity implements Camera.PreviewCallback,
        SurfaceHolder.Callback, TextToSpeech.OnInitListener, LivenessEngine.Callback {
    /**
     * Intent extra holding a LivenessDetectionConfiguration; when it is absent a default
     * configuration is used.
     */
    public static final String EXTRA_CONFIGURATION = "extra_liveness_detect_configuration";
    private static final int REQUEST_CAMERA = 1;
    // 0 眨眼, 1 张嘴, 2 点头, 3 摇头
    private static final String[] MOTION_PROMPTS = {"请眨眨眼", "请张张嘴", "请缓慢点头", "请缓慢摇头"};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The timeout only finishes; no setResult has run by then, so the caller gets the default
     * RESULT_CANCELED.
     */
    private final Runnable mTimeout = this::finish;
    /**
     * JPEGs of completed motions in sequence order, handed to ImageManager only after every motion
     * succeeds.
     */
    private final List<byte[]> mImages = new ArrayList<>();

    private LivenessDetectionConfiguration mConfiguration;
    private TextView mPromptView;
    private TextToSpeech mTts;
    private boolean mTtsReady;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private LivenessEngine mEngine;
    /**
     * Index of the current motion in the configured sequences: -1 before the first, equal to the
     * length once all are done.
     */
    private int mStep = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfiguration = getIntent().getParcelableExtra(EXTRA_CONFIGURATION);
        if (mConfiguration == null) {
            mConfiguration = new LivenessDetectionConfiguration();
        }
        // Cleared at the start, so a cancelled run leaves ImageManager empty rather than holding
        // an earlier result.
        ImageManager.getInstance().clear();

        FrameLayout root = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPromptView = new TextView(this);
        mPromptView.setTextSize(22);
        mPromptView.setTextColor(Color.WHITE);
        mPromptView.setBackgroundColor(0x99000000);
        mPromptView.setGravity(Gravity.CENTER);
        mPromptView.setPadding(0, 32, 0, 32);
        root.addView(mPromptView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);

        if (mConfiguration.isVoiceEnable()) {
            // onInit arrives later, so prompts shown before it are displayed but not spoken.
            mTts = new TextToSpeech(this, this);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startDetection();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // An empty grantResults, as from an interrupted request, counts as denial and finishes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDetection();
        } else {
            finish();
        }
    }

    private void startDetection() {
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable; the
            // activity then finishes as cancelled.
            mCamera = Camera.open(frontCameraId());
        } catch (RuntimeException e) {
            finish();
            return;
        }
        // The preview size is read once and passed with every frame to the engine.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback(this);
        // Starts only if surfaceCreated has already run; otherwise surfaceCreated starts it once
        // the surface exists.
        if (mHolder != null) {
            startPreview();
        }
        mEngine = new LivenessEngine(this);
        // The first motion is requested at once, so its timeout counts from here even if the
        // preview is not yet showing.
        nextMotion();
    }

    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front camera, camera 0 is opened.
        return 0;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            // A failed setPreviewDisplay is only logged; no frames then arrive and the run ends
            // through the timeout.
            e.printStackTrace();
        }
    }

    /** Asks for the next motion of the sequence, or ends with success after the last one. */
    private void nextMotion() {
        // Removing the previous timeout first gives each motion the full detect timeout, counted
        // from its own prompt.
        mHandler.removeCallbacks(mTimeout);
        mStep++;
        int[] sequences = mConfiguration.getSequences();
        // Past the last motion the images are published, RESULT_OK is set and the activity
        // finishes; an empty sequence reaches this on the first call.
        if (mStep >= sequences.length) {
            ImageManager.getInstance().setImageResult(mImages);
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Motion codes index MOTION_PROMPTS, so configured values must lie between 0 and 3.
        int motion = sequences[mStep];
        prompt(MOTION_PROMPTS[motion]);
        mEngine.setMotion(motion);
        // The timeout is in seconds, so 10 gives 10000 ms; the 1000L keeps the product in long.
        mHandler.postDelayed(mTimeout, mConfiguration.getDetectTimeout() * 1000L);
    }

    private void prompt(String text) {
        mPromptView.setText(text);
        if (mTtsReady) {
            // QUEUE_FLUSH cuts off any prompt still being spoken.
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "motion");
        }
    }

    @Override
    public void onInit(int status) {
        // When speech fails to start, prompts still show as text only.
        mTtsReady = status == TextToSpeech.SUCCESS && mTts != null;
        if (mTtsReady) {
            mTts.setLanguage(Locale.CHINESE);
            // Speaks the motion already prompted while speech was not ready; the range check skips
            // the states before the first motion and after the last.
            if (mStep >= 0 && mStep < mConfiguration.getSequences().length) {
                prompt(MOTION_PROMPTS[mConfiguration.getSequences()[mStep]]);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames keep coming until onDestroy clears the preview callback; isFinishing drops those
        // that arrive after finish.
        if (mEngine != null && !isFinishing()) {
            mEngine.input(data, mPreviewSize.width, mPreviewSize.height);
        }
    }

    @Override
    public void onMotionDone(int motion, byte[] image, int width, int height) {
        // One JPEG is appended before advancing, so the list order matches the configured
        // sequence.
        mImages.add(toJpeg(image, width, height));
        nextMotion();
    }

    /** NV21 frame to JPEG. */
    private static byte[] toJpeg(byte[] nv21, int width, int height) {
        // NV21 holds a full-size Y plane followed by interleaved V,U pairs, one pair per 2x2
        // block; for 640x480 the frame size is 307200 and row j reads its chroma from 307200 +
        // (j/2)*640.
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            int uv = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                // Fixed point with 10 fractional bits: a grey pixel with Y 235 and U, V 128 gives
                // (219*1192)>>10 = 254 for each channel.
                int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0) * 1192;
                // i & ~1 rounds the column down to even, so columns 2k and 2k+1 share one V,U
                // pair.
                int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
                int r = clamp((y + 1634 * v) >> 10);
                int g = clamp((y - 833 * v - 400 * u) >> 10);
                int b = clamp((y + 2066 * u) >> 10);
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; the bitmap is recycled at once because only the JPEG bytes are kept.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), 255);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Once the surface exists, the preview starts here only if the camera is already open.
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        if (mCamera != null) {
            // The camera stays open, and a later surfaceCreated starts the preview again.
            mCamera.stopPreview();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from calling finish after the activity is
        // destroyed.
        mHandler.removeCallbacks(mTimeout);
        if (mCamera != null) {
            // The preview callback is removed before release, so no further frame reaches the
            // engine.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        if (mTts != null) {
            mTts.shutdown();
        }
        super.onDestroy();
    }
}
