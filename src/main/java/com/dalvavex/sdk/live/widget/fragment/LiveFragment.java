/*
 * newInstance puts the actions in the arguments; onCreate reads them back and builds a
 * LivePresenter around the inner Adapter, which answers ActionTask from this fragment's fields and
 * posts every view change to the main thread. onResume opens the camera and starts the presenter's
 * work, and once the presenter has started each preview frame is turned upright and passed on as a
 * Bitmap. onPause closes the camera and drops queued posts. The setters and setCallback belong
 * before the page resumes, since success and failure call the callback directly.
 */
package com.dalvavex.sdk.live.widget.fragment;

import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalvavex.sdk.CameraType;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.presenter.LivePresenter;
import com.dalvavex.sdk.live.task.ActionTask;
import com.dalvavex.sdk.live.widget.R;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.dalvavex.sdk.utils.BmpUtils;
import com.jyface.so.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Runs the liveness check: the camera preview goes through LivePresenter, and each action shows its
 * tip, pictures and countdown and plays its voice. The outcome goes to the LiveCallback.
 */
public class LiveFragment extends Fragment implements Camera.PreviewCallback {

  public static final String TAG = "LF";
  public static final String ACTIONS = "actions";
  /** The camera could not be opened. */
  public static final int ERR_CAMERA = -5002;

  /** By ActionType ordinal: EYE, NOD, SHAKE, MOUTH. */
  public static final String[] TIPS = {"请眨眨眼", "请缓慢点头", "请缓慢摇头", "请张张嘴"};
  /**
   * Rows by ActionType ordinal, two drawables each that showAction cycles every 500 ms;
   * TipFragment shows only the first of each row.
   */
  public static final int[][] PICTURES = {{R.drawable.jy_eyes_1, R.drawable.jy_eyes_2},
      {R.drawable.jy_nod_1, R.drawable.jy_nod_2}, {R.drawable.jy_shake_1, R.drawable.jy_shake_2},
      {R.drawable.jy_mouth_1, R.drawable.jy_mouth_2}};
  public static final int[] VOICES = {R.raw.jy_eye, R.raw.jy_nod, R.raw.jy_shake, R.raw.jy_mouth};

  /**
   * Both methods run on the main thread: fail and the Adapter's posted runnables call them.
   */
  public interface LiveCallback {
    void allActionComplete(byte[] data);

    void stopByError(int errorCode);
  }

  public LivePresenter presenter;
  public Camera camera;
  private Action[] actions;
  /**
   * 0, the default, means no step time limit and no countdown.
   */
  private int timeOutSecond;
  private boolean stopWhenWrong;
  private boolean openVoice = true;
  private CameraType cameraType = CameraType.FONT;
  private LiveCallback callback;

  /**
   * Main-thread handler for the Adapter's posts and the countdown; onPause removes everything
   * still queued on it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private TextureView textureView;
  private TextView txtTip;
  private TextView txtSecond;
  private TextView txtError;
  private ImageView imgTip;
  private MediaPlayer player;
  private int previewWidth;
  private int previewHeight;
  /**
   * Clockwise degrees that turn a preview frame upright, set in openCamera and used by
   * onPreviewFrame.
   */
  private int frameRotation;
  private int secondsLeft;

  /**
   * Only the actions go into the arguments; the values given to the setters live in plain fields.
   */
  public static LiveFragment newInstance(Action[] actions) {
    LiveFragment fragment = new LiveFragment();
    Bundle args = new Bundle();
    args.putParcelableArray(ACTIONS, actions);
    fragment.setArguments(args);
    return fragment;
  }

  public void setTimeOutSecond(int timeOutSecond) {
    this.timeOutSecond = timeOutSecond;
  }

  public void setStopWhenWrong(boolean stopWhenWrong) {
    this.stopWhenWrong = stopWhenWrong;
  }

  public void setOpenVoice(boolean openVoice) {
    this.openVoice = openVoice;
  }

  public void setCameraType(CameraType cameraType) {
    this.cameraType = cameraType;
  }

  public void setCallback(LiveCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Parcelable[] array = requireArguments().getParcelableArray(ACTIONS);
    // A parceled array comes back typed Parcelable[], so it is copied into a new Action[] rather
    // than cast.
    actions = Arrays.copyOf(array, array.length, Action[].class);
    // The presenter must exist before onCreateView, which takes its view.
    presenter = new LivePresenter(new Adapter());
    presenter.init(requireContext());
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.jy_live_fragment, container, false);
    txtTip = view.findViewById(R.id.txt_tip);
    txtSecond = view.findViewById(R.id.txt_second);
    txtError = view.findViewById(R.id.txt_error);
    imgTip = view.findViewById(R.id.img_tip);
    textureView = (TextureView) presenter.getView(inflater, container, savedInstanceState);
    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override
      public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // Camera and surface may be ready in either order: this attaches the preview when the
        // surface comes second, and openCamera's isAvailable check does it when the camera comes
        // second.
        if (camera != null) {
          setPreviewTexture(surface);
        }
      }

      @Override
      public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
      }

      @Override
      public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        return true;
      }

      @Override
      public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
      }
    });
    ((ViewGroup) view.findViewById(R.id.rl_preview)).addView(textureView);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // the check starts from the first action each time the page comes back
    if (openCamera()) {
      // When opening fails, openCamera has already reported ERR_CAMERA through fail.
      presenter.startWork();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    closeCamera();
    // Drops the countdown and any Adapter runnables not yet run.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    presenter.release();
    if (player != null) {
      player.release();
    }
  }

  private boolean openCamera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    // The loop runs from the last camera down, so id ends on the highest-numbered camera facing
    // cameraType's way, or on 0 when none does.
    int id = 0;
    for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
      Camera.getCameraInfo(i, info);
      id = i;
      if (info.facing == cameraType.facing) {
        break;
      }
    }
    try {
      // Camera.open throws RuntimeException when the camera is busy or cannot be reached.
      camera = Camera.open(id);
    } catch (RuntimeException e) {
      Log.d(TAG, "open camera fail: " + e);
      fail(ERR_CAMERA);
      return false;
    }
    // frames are turned upright for the engine; the front camera's preview is mirrored
    int degrees = requireActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
    boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    frameRotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
    camera.setDisplayOrientation(front ? (360 - frameRotation) % 360 : frameRotation);
    // The default preview size is kept because each NV21 buffer passed to onPreviewFrame has these
    // dimensions before rotation.
    Camera.Size size = camera.getParameters().getPreviewSize();
    previewWidth = size.width;
    previewHeight = size.height;
    camera.setPreviewCallback(this);
    if (textureView.isAvailable()) {
      setPreviewTexture(textureView.getSurfaceTexture());
    }
    camera.startPreview();
    presenter.onCameraOpened();
    return true;
  }

  private void setPreviewTexture(SurfaceTexture surface) {
    try {
      camera.setPreviewTexture(surface);
    } catch (IOException e) {
      Log.d(TAG, "preview fail: " + e);
    }
  }

  private void closeCamera() {
    // The preview callback is removed first so no frame reaches onPreviewFrame while the camera is
    // torn down; camera becomes null so a second call does nothing.
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
      presenter.onCameraClosed();
    }
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    // no conversion while no action task runs
    if (presenter.started) {
      // The Bitmap is turned by frameRotation, so for 90 or 270 it is previewHeight wide and
      // previewWidth tall.
      presenter.updatePreview(BmpUtils.nv21ToBmp(data, previewWidth, previewHeight, frameRotation));
    }
  }

  private void playVoice(int voice) {
    if (!openVoice) {
      return;
    }
    // Releasing the old player first keeps one clip playing at a time; create returns null when
    // the clip cannot be prepared, and then nothing plays.
    if (player != null) {
      player.release();
    }
    player = MediaPlayer.create(requireContext(), voice);
    if (player != null) {
      player.start();
    }
  }

  private void showAction(int step) {
    int type = actions[step].getType().ordinal();
    txtTip.setText(TIPS[type]);
    txtError.setText("");
    AnimationDrawable animation = new AnimationDrawable();
    for (int picture : PICTURES[type]) {
      animation.addFrame(ContextCompat.getDrawable(requireContext(), picture), 500);
    }
    imgTip.setImageDrawable(animation);
    animation.start();
    playVoice(VOICES[type]);
    // Stops the previous step's ticks before restarting, so two chains never count down at once.
    handler.removeCallbacks(countdown);
    secondsLeft = timeOutSecond;
    txtSecond.setText("");
    if (timeOutSecond > 0) {
      countdown.run();
    }
  }

  /**
   * Shows secondsLeft, then decrements it and re-posts itself one second later; example: with
   * timeOutSecond 10 it shows 10 down to 0 and stops after 0.
   */
  private final Runnable countdown = new Runnable() {
    @Override
    public void run() {
      txtSecond.setText(String.valueOf(secondsLeft));
      if (secondsLeft > 0) {
        secondsLeft--;
        handler.postDelayed(this, 1000);
      }
    }
  };

  private void showWarning(int errCode) {
    txtError.setText(warning(errCode));
    // shakes sideways four times; built here because aapt 1 can't give anims the type id of R.anim
    Animation shake = new TranslateAnimation(0, 10, 0, 0);
    shake.setDuration(500);
    shake.setInterpolator(new CycleInterpolator(4));
    txtError.startAnimation(shake);
  }

  private static String warning(int errCode) {
    // ActionTask's two error codes and the listed face codes get their own texts; any other code
    // gets the default text.
    switch (errCode) {
      case -5004:
        return "请把脸移到画面中间";
      case -10600:
        return "请离远一点";
      case -10601:
        return "请靠近一点";
      case -10603:
        return "请正对屏幕";
      case ActionTask.ERR_WRONG_ACTION:
        return "动作错误";
      case ActionTask.ERR_TIMEOUT:
        return "检测超时";
      default:
        return "检测失败";
    }
  }

  /** Ends the check with an error; runs on the main thread. */
  private void fail(int errCode) {
    presenter.stopWork();
    handler.removeCallbacks(countdown);
    showWarning(errCode);
    playVoice(R.raw.jy_failed);
    callback.stopByError(errCode);
  }

  /** Reports to the page on the main thread; the task calls in on its own. */
  private class Adapter extends LivePresenter.SimpleActionAdapter {
    @Override
    public int getCount() {
      return actions.length;
    }

    @Override
    public ActionDifficult getActionDifficult(int step) {
      return actions[step].getDifficult();
    }

    @Override
    public ActionType getActionType(int step) {
      return actions[step].getType();
    }

    @Override
    public int getTimeOutSecound(int step) {
      return timeOutSecond;
    }

    @Override
    public boolean stopWhenWrongAction() {
      return stopWhenWrong;
    }

    @Override
    public int prepareTakePicCount() {
      // Keeps a single picture, the one sent as JPEG to allActionComplete.
      return 1;
    }

    @Override
    public void readyToAction(final int step, final Semaphore mutex) {
      // the action's time starts once its tip shows
      mutex.acquireUninterruptibly();
      // The permit is taken just above on the task's thread, before this post, so the task's await
      // cannot pass until the main thread has shown the tip and released it.
      handler.post(new Runnable() {
        @Override
        public void run() {
          showAction(step);
          mutex.release();
        }
      });
    }

    @Override
    public void onWarningByFace(final int errCode, int step, Semaphore mutex) {
      // No permit is taken, so the task goes on scoring frames while the warning shows.
      handler.post(new Runnable() {
        @Override
        public void run() {
          showWarning(errCode);
        }
      });
    }

    @Override
    public void allActionComplete(final byte[] bArr) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Stops the presenter and the countdown before success is shown and reported.
          presenter.stopWork();
          handler.removeCallbacks(countdown);
          txtTip.setText("检测成功");
          playVoice(R.raw.jy_succeed);
          callback.allActionComplete(bArr);
        }
      });
    }

    @Override
    public void stopByError(final int errCode, LiveExecption liveExecption) {
      Log.d(TAG, "stopByError: " + liveExecption.getMessage());
      handler.post(new Runnable() {
        @Override
        public void run() {
          fail(errCode);
        }
      });
    }
  }
}
