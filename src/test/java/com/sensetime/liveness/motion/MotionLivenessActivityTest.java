/*
 * Drives MotionLivenessActivity under Robolectric the way the page does. A GtFaceVerify call on a
 * UniHostActivity starts the activity for result, and the test builds the activity from the
 * started intent. It then pushes preview frames through the activity's camera and hands the
 * finished activity's result code back to the host, so the module answers into the shared
 * JSAnswers list. LivenessEngine reports each asked motion done on the next frame it gets, so one
 * frame finishes one motion. Captured images sit in the ImageManager singleton, which the tests
 * read after each check.
 */
package com.sensetime.liveness.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.sensetime.liveness.motion.type.LivenessDetectionConfiguration;

import io.dcloud.feature.uniapp.JSAnswers;
import io.dcloud.feature.uniapp.UniHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MotionLivenessActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh list; it gathers every
     * answer, and answer() reads only the last.
     */
    private final JSAnswers answers = new JSAnswers();
    private UniHostActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
    }

    private void grantCamera() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the check as the page does; answers the activity start the module asked for. */
    private ShadowActivity.IntentForResult start() {
        // "[{}]" passes one empty options object; Robolectric records the activity the module asks
        // to start for result instead of launching it, and the next line takes that record.
        host.callModuleMethod("GtFaceVerify", "startFaceAuthAsyncResult", "[{}]", answers);
        return shadowOf(host).getNextStartedActivityForResult();
    }

    private static MotionLivenessActivity open(Intent intent) {
        return Robolectric.buildActivity(MotionLivenessActivity.class, intent).setup().get();
    }

    private static Intent withConfiguration(LivenessDetectionConfiguration configuration) {
        return new Intent().putExtra("extra_liveness_detect_configuration", configuration);
    }

    /** Feeds grey NV21 frames through the activity's (Robolectric) camera; answers the frame size. */
    private static Camera.Size feed(MotionLivenessActivity activity, int frames) throws Exception {
        // mCamera is private, so reflection reaches the Camera the activity opened; its shadow
        // lets the test call the preview callback the activity registered.
        Field field = MotionLivenessActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size Y plane plus a quarter-size interleaved VU plane, 1.5 bytes a
        // pixel: a 320x240 preview needs 76800 + 38400 = 115200 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0x80 in every byte gives mid luma and neutral chroma.
        Arrays.fill(frame, (byte) 0x80);
        for (int i = 0; i < frames; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
        }
        return size;
    }

    private JSONObject answer(ShadowActivity.IntentForResult started, Activity activity) {
        assertTrue(activity.isFinishing());
        // The result goes back with null data, so the module builds its answer from the code and
        // its own state; the image checked below cannot come from the result intent.
        shadowOf(host).receiveResult(started.intent, shadowOf(activity).getResultCode(), null);
        return answers.get(answers.size() - 1);
    }

    @Test
    public void checkAnswersFirstImageAsJpegAndSecondStartClearsImages() throws Exception {
        grantCamera();
        host.callModuleMethod("GtFaceVerify", "initialFaceSDKWithMemberkey", "[\"key\"]", null);
        ShadowActivity.IntentForResult started = start();
        MotionLivenessActivity activity = open(started.intent);
        // With the default configuration, three frames finish three motions and the check still
        // runs; the fourth frame ends it.
        feed(activity, 3);
        assertFalse(activity.isFinishing());
        Camera.Size size = feed(activity, 1);

        JSONObject result = answer(started, activity);
        assertEquals("success", result.getString("code"));
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        byte[] jpeg = Base64.decode(result.getString("imageBase64"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(size.width, image.getWidth());
        assertEquals(size.height, image.getHeight());
        assertEquals(4, ImageManager.getInstance().getImageResult().size());

        // Opening a second check empties the images kept from the first.
        open(start().intent);
        assertTrue(ImageManager.getInstance().getImageResult().isEmpty());
    }

    @Test
    public void deniedCameraOrBackAnswersFail() {
        // CAMERA is not granted here, so the activity asks for it itself.
        ShadowActivity.IntentForResult started = start();
        MotionLivenessActivity activity = open(started.intent);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject result = answer(started, activity);
        assertEquals("fail", result.getString("code"));
        assertEquals("检测失败", result.getString("msg"));

        grantCamera();
        started = start();
        activity = open(started.intent);
        activity.onBackPressed();
        assertEquals("检测失败", answer(started, activity).getString("msg"));
    }

    @Test
    public void motionsFollowTheConfiguredSequenceWithVoicePrompts() throws Exception {
        grantCamera();
        MotionLivenessActivity activity = open(withConfiguration(
                new LivenessDetectionConfiguration().setSequences(new int[]{3, 0})));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test reports the speech engine ready by calling the listener the activity handed to
        // TextToSpeech.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        feed(activity, 1);
        assertEquals(Arrays.asList("请缓慢摇头", "请眨眨眼"), shadowOf(tts).getSpokenTextList());
        assertFalse(activity.isFinishing());
        feed(activity, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, ImageManager.getInstance().getImageResult().size());
    }

    @Test
    public void eachMotionMustBeDoneWithinTheTimeout() throws Exception {
        grantCamera();
        MotionLivenessActivity activity = open(withConfiguration(
                new LivenessDetectionConfiguration().setDetectTimeout(3)));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Finishing the first motion at 2 s restarts the clock for the next one.
        feed(activity, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // At this point 4 s have passed since opening but only 2 s since the restart, so the check
        // still runs; one clock from opening would have run out at 3 s.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        // A timeout ends with RESULT_CANCELED, unlike the RESULT_OK of a finished sequence.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
