/*
 * Runs the face-check flow from a uni-app host activity down to LiveActivity and back, and checks
 * the failure answer the host hears. setUp starts the module's check, which asks the host to start
 * an activity for result. startLive builds LiveActivity from that intent, with or without camera
 * permission. answer hands LiveActivity's result back, expects exactly one "fail" answer and
 * returns its message. The tests cover one check that times out and three ways of leaving early.
 */
package com.dalvavex.sdk.live.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.dalvavex.sdk.live.task.ActionTask;
import com.dalvavex.sdk.live.widget.fragment.LiveFragment;

import io.dcloud.feature.uniapp.JSAnswers;
import io.dcloud.feature.uniapp.UniHostActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GtFaceVerifyJYModuleTest {

    UniHostActivity host;
    IntentForResult started;
    final JSAnswers answers = new JSAnswers();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        // the engine's licence is refused: it gives no frame values
        host.callModuleMethod("GtFaceVerifyJY", "initialFaceSDKWithMemberkey", "[\"member-key\"]", null);
        host.callModuleMethod("GtFaceVerifyJY", "startFaceAuthAsyncResult", "[{}]", answers);
        // The recorded start is kept so that each test can build LiveActivity from it and route
        // the result back.
        started = shadowOf(host).getNextStartedActivityForResult();
    }

    LiveActivity startLive(boolean cameraAllowed) {
        if (cameraAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(LiveActivity.class, started.intent).setup().get();
    }

    /** Hands LiveActivity's result back to the host, as the system does, and gives the answer. */
    String answer(LiveActivity live) {
        assertTrue(live.isFinishing());
        shadowOf(host).receiveResult(started.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertEquals(1, answers.size());
        assertEquals("fail", answers.get(0).getString("code"));
        return answers.get(0).getString("msg");
    }

    @Test
    public void checkWithoutLicenceEndsAtTimeout() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera is registered so the fragment has a camera to open and a preview to
        // receive frames from.
        ShadowCamera.addCameraInfo(0, front);
        LiveActivity live = startLive(true);
        live.findViewById(R.id.btn_start).performClick();
        // Idling the main looper lets the work posted by the start click run before the presenter
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        LiveFragment fragment = (LiveFragment) live.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(fragment.presenter.started);
        // the camera's preview frames go through LivePresenter to the action task
        for (int i = 0; i < 300 && !live.isFinishing(); i++) {
            // Each buffer is the size of one 640×480 frame at 1.5 bytes per pixel. With up to 300
            // rounds and 500 ms of looper time each, the loop covers about 150 s of looper time
            // before LiveActivity finishes.
            shadowOf(fragment.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            // The real sleep gives work running off the main thread time to pick up the frame.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        }
        // The tip still shows the first step's prompt, because without frame values the first
        // action never completes.
        assertEquals("请眨眨眼", ((TextView) live.findViewById(R.id.txt_tip)).getText().toString());
        // the action task took that frame and checked it
        assertTrue(ShadowLog.getLogsForTag(ActionTask.TAG).stream().anyMatch(log -> log.msg.startsWith("step 0 verify:")));
        // The timeout code becomes LiveActivity's result code, and the host is then expected to
        // report the generic failure message.
        assertEquals(ActionTask.ERR_TIMEOUT, shadowOf(live).getResultCode());
        assertEquals("检测失败", answer(live));
    }

    @Test
    public void backOnTipPageInterrupts() {
        LiveActivity live = startLive(true);
        // Opening and closing the help dialog must leave the page as it was, so back still
        // interrupts afterwards.
        live.findViewById(R.id.img_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(R.id.btn_close).performClick();
        assertFalse(help.isShowing());
        live.findViewById(R.id.btn_back).performClick();
        assertEquals("检测中断", answer(live));
    }

    @Test
    public void backAfterAHandledRotationInterrupts() {
        LiveActivity live = startLive(true);
        // Calling onConfigurationChanged directly stands in for a rotation that the activity
        // handles itself, without being recreated.
        live.onConfigurationChanged(live.getResources().getConfiguration());
        live.findViewById(R.id.btn_back).performClick();
        assertEquals("检测中断", answer(live));
    }

    @Test
    public void deniedCameraInterrupts() {
        LiveActivity live = startLive(false);
        // The denial is delivered by hand, since startLive(false) granted no camera permission.
        live.onRequestPermissionsResult(9999, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无相机权限无法使用此功能", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the finish triggered by the dialog's button run before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("检测中断", answer(live));
    }
}
