/*
 * Hosts the liveness flow started for a result. It shows a back button and obtains camera
 * permission. It then shows TipFragment first, or goes straight to LiveFragment, configured from
 * the launching intent's extras. LiveFragment's callbacks set the result, 1 with the image bytes
 * or the reported error code, then finish one second later.
 */
package com.dalvavex.sdk.live.widget;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvavex.sdk.CameraType;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.dalvavex.sdk.live.widget.fragment.LiveFragment;
import com.dalvavex.sdk.live.widget.fragment.TipFragment;
import com.jyface.so.JYManager;

import java.util.ArrayList;

public class LiveActivity extends AppCompatActivity {

  public static final String ACTION_ARRAY = "actionArray";
  public static final String TIMEOUT = "timeout";
  public static final String SHOW_TIP = "showTip";
  public static final String OPEN_VOICE = "openVoice";
  public static final String STOP_WHEN_WRONG = "stopWhenWrong";


  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    updateUI();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    JYManager.getInstance().getPhotos().clear();
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateUI();
  }

  private void updateUI() {
    setContentView(R.layout.activity_live);
    // Each inflation brings a new back button, so it is wired here.
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // Request code 9999 links this request to onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(LiveActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(LiveActivity.this, permissions, 9999);
    } else {
      readyToStart();
    }
  }

  private String[] permissions = new String[]{Manifest.permission.CAMERA};

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 9999) {
      // An empty result array comes from an interrupted request and is treated as a denial.
      // Dismissing the dialog, including through its close button, finishes the activity.
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        new AlertDialog.Builder(LiveActivity.this)
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialogInterface) {
                finish();
              }
            })
            .setTitle("提示")
            .setMessage("无相机权限无法使用此功能")
            .setPositiveButton("关闭", null).create().show();
      } else {
        readyToStart();
      }
    }
  }

  private void readyToStart() {
    // The tip page shows unless the extra is explicitly false.
    boolean showTip = getIntent().getBooleanExtra(SHOW_TIP, true); // 是否显示提醒页
    if (showTip) {
      startShowTip();
    } else {
      startLiveCheck();
    }
  }

  private void startShowTip() {
    TipFragment tipFragment = TipFragment.newInstance(new TipFragment.TipCallback() {
      @Override
      public void onStartClicked() {
        startLiveCheck();
      }
    });
    getSupportFragmentManager().beginTransaction().replace(R.id.content, tipFragment).commit();
  }

  private void startLiveCheck() {
    final Intent intent = getIntent();
    final ArrayList<Action> actionArray = intent.getParcelableArrayListExtra(ACTION_ARRAY);
    // With no actions the activity finishes without a result, so the caller receives
    // RESULT_CANCELED.
    if (actionArray == null || actionArray.isEmpty()) {
      finish();
      return;
    }
    liveFragment =
        LiveFragment.newInstance(actionArray.toArray(new Action[actionArray.size()]));
    // Defaults apply when an extra is absent: timeout 0, stopWhenWrong false, openVoice true.
    liveFragment.setTimeOutSecond(intent.getIntExtra(TIMEOUT, 0));
    liveFragment.setStopWhenWrong(intent.getBooleanExtra(STOP_WHEN_WRONG, false));
    liveFragment.setOpenVoice(intent.getBooleanExtra(OPEN_VOICE, true));
    liveFragment.setCameraType(CameraType.FONT);
    liveFragment.setCallback(new LiveFragment.LiveCallback() {
      @Override
      public void allActionComplete(byte[] data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        // The result is set before the delayed finish so the caller gets it once the activity
        // closes.
        setResult(1, intent);
        // The one second delay keeps the screen visible briefly before it closes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        }, 1000);
      }

      @Override
      public void stopByError(int errorCode) {
        setResult(errorCode);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            finish();
          }
        }, 1000);
      }
    });
    getSupportFragmentManager().beginTransaction().replace(R.id.content, liveFragment).commit();
  }

  private LiveFragment liveFragment;

}
