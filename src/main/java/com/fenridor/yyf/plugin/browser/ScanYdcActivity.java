/*
 * Hosts a full-screen barcode scanner whose scanning session is run by the library's
 * CaptureManager: it reads its options from the launching intent, decodes from the camera view and
 * hands the scan back as the activity result. The activity passes each lifecycle callback on to
 * that manager, adds a torch toggle and a back button, and sizes a top spacer view to the status
 * bar height.
 */
package com.fenridor.yyf.plugin.browser;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScanYdcActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;
    private CaptureManager capture;
    /**
     * Holds the torch state as last reported by the torch listener set in initlocal; nothing else
     * writes it, so the toggle relies on that listener being installed.
     */
    private boolean isLightOn = false;
    private View topView;

    /**
     * Reads the platform's "status_bar_height" dimension from the system resources and returns it
     * in pixels.
     */
    private int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void initLister() {
        findViewById(R.id.txv_light).setOnClickListener(view -> {
            // Chooses the torch command from the flag rather than from the view, so the flag must
            // track every on/off report.
            if (isLightOn){
                barcodeView.setTorchOff();
            } else {
                barcodeView.setTorchOn();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(view -> {
            finish();
        });
    }

    public void initlocal() {
        // Runs 200 ms later on the creating thread's looper, so the spacer keeps its layout height
        // until then.
        new Handler().postDelayed(() -> {
            ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
            layoutParams.height = getStatusBarHeight();
            Log.i(">>>>>>>>>>>>>>>>", layoutParams.height + "");
            topView.setLayoutParams(layoutParams);
        },200);
        barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener() {
            @Override
            public void onTorchOn() {
                isLightOn = true;
            }

            @Override
            public void onTorchOff() {
                isLightOn = false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_ydc);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setTitleColor(Color.BLACK);
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        topView = findViewById(R.id.browser_top);
        // The manager needs the looked-up view and must be set up from the intent before decode
        // starts; the lifecycle overrides below assume it is non-null from here on.
        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
        // Must run after barcodeView and topView are assigned, since both are dereferenced in
        // initlocal.
        initlocal();
        initLister();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }
}
