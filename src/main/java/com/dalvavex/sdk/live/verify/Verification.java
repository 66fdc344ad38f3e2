/*
 * Screens each camera frame for a liveness check. verify has LiveManager fill the reused
 * currentInfo, then rejects frames whose face is off-centre or badly sized, or whose averaged DT
 * score is too low. Frames that pass go, with a bounded history of earlier accepted frames, to the
 * subclass's featureVerify. Each rejection clears that history, so featureVerify only sees frames
 * accepted since the last reset. Up to two bitmaps are also kept in saveInfos.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.dalvavex.sdk.live.LiveManager;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.jyface.so.Log;
import com.jyface.so.struct.BitmapInfo;
import com.jyface.so.struct.FrameInfo;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class Verification {

  final public static String TAG = "Verify";

  final public ActionDifficult difficult;
  /**
   * Accepted frames, oldest first, never more than cachMax; entries are copies because currentInfo
   * is overwritten on every call.
   */
  final public LinkedList<FrameInfo> cachInfos;
  final public FrameInfo currentInfo;
  final public int cachMax;

  /**
   * Holds at most two bitmaps; index 0 is the one whose DT score is firstDtScore.
   */
  final public ArrayList<BitmapInfo> saveInfos;

  public Verification(@NonNull ActionDifficult difficult, int cachMax) {
    this.difficult = difficult;
    cachInfos = new LinkedList<>();
    currentInfo = new FrameInfo();
    this.cachMax = cachMax;
    saveInfos = new ArrayList<>();
  }

  /**
   * Returns 0 only if the face centre lies strictly inside a square around the image centre, with
   * half-side one third of the shorter side. For 480x640, diff is 160, so 80 < x < 400 and 160 < y
   * < 480 are needed. An empty rectangle gives -5004.
   */
  private int faceCenter(Rect faceRect, int width, int height) {
    if (faceRect.width() == 0 || faceRect.height() == 0) {
      return -5004;
    }
    int diff = Math.min(width, height) / 3;
    int midX = faceRect.left + faceRect.width() / 2;
    int midY = faceRect.top + faceRect.height() / 2;
    int x0 = width / 2;
    int y0 = height / 2;
    if (midX > x0 - diff && midX < x0 + diff && midY > y0 - diff && midY < y0 + diff) {
      return 0;
    }
    return -5004;
  }

  /**
   * Uses the shorter image side: a width ratio when portrait, a height ratio otherwise. In a 480
   * px wide portrait frame, a 120 px face gives 0.25 and returns -10601, while a 240 px face gives
   * 0.5 and passes because the bounds are exclusive.
   */
  private int checkSize(Rect faceRect, int width, int height) {
    if (width < height) {
      if (1.0f * faceRect.width() / width < FACE_MIN) {
        return -10601;
      }
      if (1.0f * faceRect.width() / width > FACE_MAX) {
        return -10600;
      }
    } else {
      if (1.0f * faceRect.height() / height < FACE_MIN) {
        return -10601;
      }
      if (1.0f * faceRect.height() / height > FACE_MAX) {
        return -10600;
      }
    }
    return 0;
  }

  public int verify(BitmapInfo bitmapInfo) {
    int width = bitmapInfo.getWidth();
    int height = bitmapInfo.getHeight();
    int code = -1;
    // On NO_FRAME this returns -1 and leaves the cache untouched.
    int value = LiveManager.getInstance().getFrameValue(currentInfo);
    if (value == LiveManager.NO_FRAME) {
      Log.d(TAG, "getFrameValue fail");
      return code;
    }
    Rect faceRect = currentInfo.getFaceRect();
    //开摄像头判断人脸中心
    final int faceCenter = faceCenter(faceRect, width, height);
    if (faceCenter != 0) {
      Log.d(TAG, "faceCenter fail");
      throwFrame();
      return faceCenter;
    }
    //检查人脸尺寸
    final int sizeCode = checkSize(faceRect, width, height);
    if (sizeCode != 0) {
      Log.d(TAG, "checkSize fail");
      throwFrame();
      return sizeCode;
    }
    if (!dtPass()) {
      Log.d(TAG, "dtPass fail");
      throwFrame();
      return code;
    }

    // The first frame after a reset is only cached and -1 is returned, so featureVerify always
    // gets a non-empty cache.
    if (cachInfos.isEmpty()) {
      saveFrame();
    } else {
      code = featureVerify(difficult, cachInfos, currentInfo);
      coverFrameInfo(code);
    }
    //保存个很值的帧
    saveBitmapInfo(bitmapInfo);
    return code;
  }

  public int firstDtScore;

  /**
   * Until two bitmaps are kept, every frame is stored, at the front if it beats firstDtScore. Once
   * full, only frames with yaw, pitch and roll each under SAVE_TOWARD replace a slot: slot 0 if
   * better, else slot 1. Scores 99100 then 99300 give [99300, 99100].
   */
  private void saveBitmapInfo(BitmapInfo bitmapInfo) {
    if (saveInfos.size() < 2) {
      if (saveInfos.isEmpty() || currentInfo.getDTScore() > firstDtScore) {
        firstDtScore = currentInfo.getDTScore();
        saveInfos.add(0, bitmapInfo);
      } else {
        saveInfos.add(bitmapInfo);
      }
    } else {
      if (saveInfoQuality(currentInfo)) {
        if (currentInfo.getDTScore() > firstDtScore) {
          saveInfos.set(0, bitmapInfo);
          firstDtScore = currentInfo.getDTScore();
        } else {
          saveInfos.set(1, bitmapInfo);
        }
      }

    }
  }

  /**
   * -1 and higher keep the frame as history.
   */
  private void coverFrameInfo(int code) {
    if (code < -1) {
      throwFrame();
    } else {
      saveFrame();
    }
  }

  public ArrayList<BitmapInfo> getSaveInfos() {
    return saveInfos;
  }

  public void throwFrame() {
    cachInfos.clear();
  }

  public void saveFrame() {
    FrameInfo frameInfo = new FrameInfo();
    frameInfo.copy(currentInfo);
    if (cachInfos.size() == cachMax) {
      cachInfos.removeFirst();
    }
    cachInfos.add(frameInfo);
  }

  public boolean saveInfoQuality(FrameInfo frameInfo) {
    return Math.abs(frameInfo.getYaw()) < SAVE_TOWARD && Math.abs(frameInfo.getPitch()) < SAVE_TOWARD
        && Math.abs(frameInfo.getRoll()) < SAVE_TOWARD;
  }

  /**
   * 有特征的活体裁定逻辑
   *
   * @param actionDifficult {@link ActionDifficult}
   * @param cachInfos 帧缓存
   * @param currentInfo 最新的帧数据
   * @return 校验结果, 小于-1时清空帧缓存
   */
  public abstract int featureVerify(ActionDifficult actionDifficult, LinkedList<FrameInfo> cachInfos, FrameInfo currentInfo);

  /**
   * Takes the integer average of the current and cached scores. For example, 99500, 99000 and
   * 98500 average 99000, which passes EASY but fails HARD.
   */
  private boolean dtPass() {
    int score = currentInfo.getDTScore();
    for (FrameInfo info : cachInfos) {
      score += info.getDTScore();
    }
    score /= (cachInfos.size() + 1);
    Log.d(TAG, "dtPass fail:" + score);
    return score >= getDTScore();
  }

  /**
   * For any other difficulty the threshold is 0.
   */
  public int getDTScore() {
    switch (difficult) {
      case EASY:
        return DT_SCORE_EASY;
      case HARD:
        return DT_SCORE_HARD;
    }
    return 0;
  }

  final public int DT_SCORE_EASY = 99000;
  final public int DT_SCORE_HARD = 99800;

  final public double FACE_MAX = 0.5;
  final public double FACE_MIN = 0.3f;
  final public int SAVE_TOWARD = 15;

  public static final int VERIFY_PASS = 0;
  public static final int VERIFY_FAIL = -1;

}
