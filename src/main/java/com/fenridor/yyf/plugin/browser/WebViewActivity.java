package com.fenridor.yyf.plugin.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenridor.uniplugin.permission.AbsPermissionCallback;
import com.fenridor.yyf.plugin.browser.photo.PermissionHelper;
import com.fenridor.yyf.plugin.browser.photo.PhotoHelper;
import com.fenridor.yyf.plugin.browser.tencent_client.H5FaceWebChromeClient;
import com.fenridor.yyf.plugin.browser.tencent_client.WBH5FaceVerifySDK;

import java.util.Locale;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    TextView tvTitle;
    ImageView back;
    private String title;
    private BroadcastReceiver broadcastReceiverGlobal;
    LinearLayout llBottom;
    TextView tvPolicyDisagree;
    TextView tvPolicyAgree;
    /**
     * Seconds left before the policy agree button is enabled; the countdown handler decrements it
     * once per tick until it reaches zero.
     */
    private int times = 10;
    private Handler handler;
    private String type;
    RelativeLayout rlTitle;
    private H5FaceWebChromeClient webChromeClient;
    private boolean mDelayLoadEnd = false;
    /**
     * Request code used when starting the scanner; onActivityResult matches on it to route the
     * scan text back to the page.
     */
    private static final int SCAN_CODE = 1033;
    private View topView;

    /**
     * Maps a known custom scheme prefix to a display name for the not-installed toast; empty input
     * and unlisted schemes get the generic "客户端" label.
     */
    private String getAppName(String strUrl) {
        if (TextUtils.isEmpty(strUrl)) {
            return "客户端";
        }
        if (strUrl.startsWith("imeituan://")) {
            return "美团";
        } else if (strUrl.startsWith("openApp.jdMobile://")) {
            return "京东";
        } else if (strUrl.startsWith("taobao://")) {
            return "淘宝";
        } else if (strUrl.startsWith("lychee://")) {
            return "同程";
        } else if (strUrl.startsWith("eleme://")) {
            return "饿了么";
        } else if (strUrl.startsWith("diditaxi://")) {
            return "滴滴";
        } else if (strUrl.startsWith("xhsdiscover://")) {
            return "小红书";
        } else if (strUrl.startsWith("pinduoduo://")) {
            return "拼多多";
        } else if (strUrl.startsWith("snssdk1128://")) {
            return "抖音";
        } else if (strUrl.startsWith("alipays://")) {
            return "支付宝";
        }
        return "客户端";
    }

    private int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Returns true when the navigation is handled here and false to let the WebView load it
     * itself.
     */
    private boolean handleAdvertOverrideUrl(WebView view, String strUrl) {
        if (!strUrl.startsWith("imeituan://")
                && !strUrl.startsWith("openApp.jdMobile://")
                && !strUrl.startsWith("taobao://")
                && !strUrl.startsWith("lychee://")
                && !strUrl.startsWith("eleme://")
                && !strUrl.startsWith("diditaxi://")
                && !strUrl.startsWith("xhsdiscover://")
                && !strUrl.startsWith("pinduoduo://")
                && !strUrl.startsWith("snssdk1128://")
                && !strUrl.startsWith("alipays://")
                && !strUrl.startsWith("weixin://")) {
            // For schemes not in the list: below API 26 the URL is loaded into the view explicitly
            // and reported handled; from API 26 on, false lets the WebView do the load.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                view.loadUrl(strUrl);
                return true;
            }
            return false;
        }
        // A listed scheme is handed to the system as an ACTION_VIEW intent; if no app takes it,
        // startActivity throws and the user gets a not-installed toast naming the app.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "未安装" + getAppName(strUrl) + "，请安装" + getAppName(strUrl) + "后再试", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Hides the title bar and tints the spacer; it does not change the spacer's visibility.
     */
    private void hiddenTitle() {
        rlTitle.setVisibility(View.GONE);
        topView.setBackgroundColor(Color.parseColor("#f9f9f9"));
    }

    private void initEvent() {
        tvPolicyAgree.setEnabled(false);
        // Countdown tick bound to the main looper: it resets the label, then either enables the
        // button at zero or appends "(Ns)" and re-posts itself 1 s later. With times = 10, the
        // first tick shows "下一步(10s)", and the tick that finds times at 0 shows plain "下一步" and
        // enables the button.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Guards against a tick arriving when the button field is unset.
                if (WebViewActivity.this.tvPolicyAgree == null) {
                    return;
                }
                WebViewActivity.this.tvPolicyAgree.setText("下一步");
                if (WebViewActivity.this.times <= 0) {
                    WebViewActivity.this.tvPolicyAgree.setEnabled(true);
                    return;
                }
                WebViewActivity.this.tvPolicyAgree.append(String.format(Locale.CHINA, "(%ds)", WebViewActivity.this.times));
                WebViewActivity.this.times--;
                this.sendEmptyMessageDelayed(0, 1000L);
            }
        };
        // Disagree closes every activity in the task and then ends the process.
        this.tvPolicyDisagree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                XLog.e("退出APP");
                WebViewActivity.this.finishAffinity();
                System.exit(0);
            }
        });
        // Agree returns RESULT_OK with isAgree=true to the caller that started this screen for
        // result with request code 1001.
        this.tvPolicyAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("isAgree", true);
                WebViewActivity.this.setResult(RESULT_OK, intent);
                WebViewActivity.this.finish();
            }
        });
    }

    private void initWebSettings() {
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        this.webView.setVerticalScrollBarEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // Only the PDF viewer page (a file page) fetches its PDF from another origin.
        settings.setAllowUniversalAccessFromFileURLs("typePDFUrl".equals(type));
        settings.setDatabaseEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        settings.setDatabaseEnabled(true);
    }

    /**
     * Posts to the view's queue so the script runs on the UI thread; it calls a global page
     * function of that name with no arguments and discards the result.
     */
    private void notifyLifecycle(final String methodName) {
        if (this.webView != null) {
            this.webView.post(new Runnable() {
                public void run() {
                    WebViewActivity.this.webView.evaluateJavascript(String.format("javascript:%s()", methodName), null);
                }
            });
        }
    }

    private void setUserAgent() {
        if (this.webView != null) {
            WebSettings settings = this.webView.getSettings();
            settings.setUserAgentString(settings.getUserAgentString() + " platform/postar");
        }
    }

    /**
     * Listens for the "cn.sellalix.xyf.sendToUniForLocal" action and, for extra action "toast",
     * passes a type/status JSON to the page's saveResult function.
     */
    private void setupBroadcastReceiver() {
        broadcastReceiverGlobal = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                String type = intent.getStringExtra("type");
                Log.e(">>>", action + "," + type);
                if ("toast".equals(action)) {
                    String result = intent.getStringExtra("result");
                    // With type "a" and result "ok", the object serializes to
                    // {"type":"a","status":"ok"}, and encoding that text again yields a quoted JS
                    // string, so the page receives a string to parse, not an object.
                    JSONObject object = new JSONObject();
                    object.put("type", type);
                    object.put("status", result);
                    // pass the JSON text as an escaped JS string literal
                    String strJs = String.format("javascript:saveResult(%s)", JSON.toJSONString(object.toJSONString()));
                    Log.e(">>>strJs", strJs);
                    WebViewActivity.this.webView.loadUrl(strJs);
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy; both must stay paired.
        IntentFilter filter = new IntentFilter("cn.sellalix.xyf.sendToUniForLocal");
        registerReceiver(broadcastReceiverGlobal, filter);
    }

    private void showTitle() {
        rlTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Launch helper: "policy", "CustomStatusBar" and "doubleFaceAuth" start for result with codes
     * 1001, 1002 and 1004 so the caller can tell the replies apart; any other type, null included,
     * starts without a result.
     */
    public static void start2This(Activity activity, String url, String title, String type, Boolean showHeader) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("showHeader", showHeader);
        if (!TextUtils.isEmpty(type) && "policy".equals(type)) {
            activity.startActivityForResult(intent, 1001);
        } else if (!TextUtils.isEmpty(type) && "CustomStatusBar".equals(type)) {
            activity.startActivityForResult(intent, 1002);
        } else if ("doubleFaceAuth".equals(type)) {
            activity.startActivityForResult(intent, 1004);
        } else {
            activity.startActivity(intent);
        }
    }

    public void initWeb() {
        WebViewClient client = new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Starts the countdown only for the policy page; handler is created in initEvent,
                // which onCreate runs only for that type.
                if (!TextUtils.isEmpty(WebViewActivity.this.type) && "policy".equals(WebViewActivity.this.type)) {
                    WebViewActivity.this.handler.sendEmptyMessage(0);
                }
            }

            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
            }

            // Every TLS certificate error cancels the load; there is no option to proceed.
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                XLog.e(">>>>url222:" + url);
                if (url.startsWith("intent://postar_xyf") || url.startsWith("intent://postar_yyf") || url.startsWith("intent://postar")) {
                    if ("intent://postar_yyf/close_action".equals(url)) {
                        WebViewActivity.this.finish();
                        return true;
                    }
                    if ("intent://postar/hidden_title".equals(url)) {
                        WebViewActivity.this.hiddenTitle();
                        return true;
                    }
                    if ("intent://postar/show_title".equals(url)) {
                        WebViewActivity.this.showTitle();
                        return true;
                    }
                    if ("intent://postar_xyf/close_action".equals(url)) {
                        WebViewActivity.this.finish();
                        return true;
                    }
                    if ("intent://postar_xyf/hidden_title".equals(url)) {
                        WebViewActivity.this.hiddenTitle();
                        return true;
                    }
                    if ("intent://postar_xyf/show_title".equals(url)) {
                        WebViewActivity.this.showTitle();
                        return true;
                    }
                    // Requests the photo permission first; once allowed, it starts ScanYdcActivity
                    // through the library integrator with SCAN_CODE, and the text arrives later in
                    // onActivityResult.
                    if ("intent://postar_yyf/open_scan".equals(url)) {
                        PermissionHelper.checkPhotoPermission(WebViewActivity.this, new AbsPermissionCallback() {
                            @Override
                            public void allow() {
                                IntentIntegrator integrator = new IntentIntegrator(WebViewActivity.this);
                                integrator.setRequestCode(SCAN_CODE) // 扫描后，打开结果页面时的requestCode
                                        .setOrientationLocked(false) // 扫描方向不锁定
                                        .setCaptureActivity(ScanYdcActivity.class)
                                        .initiateScan(); // 打开扫描

                            }
                        }, 200);
                    }
                    return true;
                }
                // Everything else goes to the app-scheme handling, which decides between launching
                // an external app and loading in the WebView.
                return WebViewActivity.this.handleAdvertOverrideUrl(view, url);
            }

        };
        this.webView.setWebViewClient(client);
        // The same bridge class is exposed to the page under two names, "android" and
        // "ydcClickUtils", as separate instances.
        this.webView.addJavascriptInterface(new WebViewJSIntf(this), "android");
        this.webView.addJavascriptInterface(new WebViewJSIntf(this), "ydcClickUtils");
        // The chrome client gets the title view and intent title, and the face-verify SDK then
        // applies its own settings to this WebView.
        this.webChromeClient = new H5FaceWebChromeClient(this, this.tvTitle, this.title);
        this.webView.setWebChromeClient(this.webChromeClient);
        WBH5FaceVerifySDK.getInstance().setWebViewSettings(this.webView, getApplicationContext());
        String url = getIntent().getStringExtra("url");

        // type must already be set from the intent before this runs; PDF pages skip the status-bar
        // parameter and the plain load.
        if ("typePDFUrl".equals(type)) {
            WebViewUtil.loadPdf(webView, url);
        } else {
            if ("CustomStatusBar".equals(type)) {
                topView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(url)) {
                    // Appends the status bar height in dp as a query parameter: with 72 px at
                    // density 3.0, "page.html" becomes "page.html?BAR_HEIGHT=24" and
                    // "page.html?x=1" becomes "page.html?x=1&BAR_HEIGHT=24".
                    if (url.contains("?")) {
                        url = url + "&BAR_HEIGHT=" + pxToDp(getStatusBarHeight());
                    } else {
                        url = url + "?BAR_HEIGHT=" + pxToDp(getStatusBarHeight());
                    }
                }
            }
            webView.loadUrl(url);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are routed by request code: the face-verify video request goes to the SDK, scans
        // go to the page, and every other code goes to the photo helper.
        if (requestCode == WBH5FaceVerifySDK.VIDEO_REQUEST) {
            WBH5FaceVerifySDK.getInstance().receiveH5FaceVerifyResult(requestCode, resultCode, data);
        } else if (requestCode == SCAN_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
                // scanned text is passed as an escaped JS string literal
                String contents = String.valueOf(result.getContents());
                String strJs = String.format("javascript:scanResult(%s)", JSON.toJSONString(contents));
                webView.loadUrl(strJs);
            }
        } else {
            PhotoHelper.get().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Walks back through the WebView history first and closes the screen only when there is
     * nothing to go back to.
     */
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pbrowser_activity_webview);
        this.rlTitle = findViewById(R.id.rl_title);
        this.webView = findViewById(R.id.webView);
        topView = findViewById(R.id.browser_top);
        this.tvTitle = findViewById(R.id.title);
        this.back = findViewById(R.id.back);
        // Title, header flag and type are read before any setup, because hiddenTitle,
        // initWebSettings and initWeb all depend on them.
        this.title = getIntent().getStringExtra("title");
        boolean showHeader = getIntent().getBooleanExtra("showHeader", true);
        this.type = getIntent().getStringExtra("type");
        KeyboardUtils.fixAndroidBug5497(this);
        if (!showHeader) {
            hiddenTitle();
        }
        // The spacer starts hidden whatever the type; hiddenTitle only recolors it.
        topView.setVisibility(View.GONE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setTitleColor(Color.BLACK);
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        // Receiver and photo helper are set up before the page loads, so callbacks the page
        // triggers early have somewhere to go.
        setupBroadcastReceiver();
        PhotoHelper.get().init(this);
        this.tvTitle.setText(title);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WebViewActivity.this.onBackPressed();
            }
        });
        this.llBottom = findViewById(R.id.ll_bottom);
        this.tvPolicyDisagree = findViewById(R.id.tv_policy_disagree);
        this.tvPolicyAgree = findViewById(R.id.tv_policy_agree);
        // Settings are applied before initWeb so that the first load already uses them, including
        // the file-URL access that depends on type.
        initWebSettings();
        // The bottom bar and countdown exist only for the policy type; for other types, handler
        // stays null and tvPolicyAgree keeps its default state.
        if (!TextUtils.isEmpty(this.type) && "policy".equals(this.type)) {
            this.llBottom.setVisibility(View.VISIBLE);
            initEvent();
        } else {
            this.llBottom.setVisibility(View.GONE);
        }
        initWeb();
        // Sets the spacer to the status bar height after 200 ms, on the looper of the thread that
        // ran onCreate.
        new Handler().postDelayed(() -> {
            ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
            layoutParams.height = getStatusBarHeight();
            Log.i(">>>>>>>>>>>>>>>>", layoutParams.height + "");
            topView.setLayoutParams(layoutParams);
        }, 200);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PhotoHelper.get().destroy();
        webChromeClient.onDestroy();
        SaveVideoHelper.get().unRegisterHelper();
        // Unregisters only when a receiver was created; the WebView is destroyed last, after every
        // helper tied to it is released.
        if (broadcastReceiverGlobal != null) {
            unregisterReceiver(broadcastReceiverGlobal);
        }
        webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyLifecycle("onPause");
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty results return early, and in that case super is not called.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        // Code 100 continues the image save and 101 the video save once storage access is granted;
        // a denial shows a toast telling the user to enable it in settings, and other codes are
        // passed to super only.
        if (requestCode != 100) {
            if (requestCode == 101) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SaveVideoHelper.get().saveVideoHasPermission(this);
                } else {
                    Toast.makeText(this, "保存失败，请在设置-存储打开权限", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SaveImageHelper.saveImageHasPermission(this);
        } else {
            Toast.makeText(this, "保存失败，请在设置-照片打开权限", Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUserAgent();
        notifyLifecycle("onResume");
    }

    /**
     * Divides by the display density and rounds: 72 px at density 3.0 gives 24, and 73 px gives 24
     * as well.
     */
    public int pxToDp(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return Math.round(pxValue / scale);
    }

    /**
     * After camera permission is granted, enters the chrome client's old-mode or regular
     * face-verify flow based on isOld; the SDK result comes back through onActivityResult.
     */
    public void requestCameraAndRecordPermission(final boolean isOld) {
        PermissionHelper.checkCameraPermission(this, new AbsPermissionCallback() {
            public void allow() {
                if (isOld) {
                    WebViewActivity.this.webChromeClient.enterOldModeFaceVerify();
                } else {
                    WebViewActivity.this.webChromeClient.enterWillFaceVerify();
                }
            }
        }, 200);
    }

}
