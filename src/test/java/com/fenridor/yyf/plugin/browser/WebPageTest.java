/*
 * Robolectric tests drive the GtBrowser module through a UniHostActivity and check the pages it
 * opens. Each test asks the module to open a page, takes the intent the host started for a result,
 * and builds the page activity from that intent. It then drives the page's WebViewClient,
 * WebChromeClient or its "android" JavaScript bridge. Finally it feeds the page's result back to
 * the host, so the module's answer is appended to the shared JSAnswers list. That list grows
 * across calls within a test, so assertions read only its newest entry.
 */
package com.fenridor.yyf.plugin.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.fenridor.yyf.plugin.browser.jy_faceauth.JYFaceWebViewActivity;
import com.fenridor.yyf.plugin.browser.tencent_client.WBH5FaceVerifySDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.dcloud.feature.uniapp.JSAnswers;
import io.dcloud.feature.uniapp.UniHostActivity;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * The activity the module runs in; its shadow records every intent it starts. It is rebuilt
     * before each test, so queued intents never carry over between tests.
     */
    private UniHostActivity host;
    /**
     * Every answer the module sends back is appended here, and lastCode reads only the newest one.
     */
    private final JSAnswers answers = new JSAnswers();

    @Before
    public void setUp() {
        // setup() drives create, start and resume, so the host is live and can start activities
        // for a result.
        host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
    }

    /** openInternalWeb as the page calls it; answers the started intent, its request code in code[0] */
    private Intent open(String options, int[] code) {
        // The module takes its arguments as a JSON array, so the single options object is wrapped
        // in brackets.
        host.callModuleMethod("GtBrowser", "openInternalWeb", "[" + options + "]", answers);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The same start is also queued as a plain started activity; popping it here means a later
        // getNextStartedActivity check sees only intents started after this open.
        shadowOf(host).getNextStartedActivity();
        // The request code goes out through code[0] because the method already returns the intent.
        code[0] = started.requestCode;
        return started.intent;
    }

    /**
     * Running the page up to resume lets its onCreate configure the WebView and load the URL
     * before assertions read it.
     */
    private static <T extends Activity> T page(Class<T> type, Intent i) {
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.webView);
    }

    private static WebViewJSIntf js(Activity page) {
        // The page registers its bridge under the name "android"; the cast fails if the object
        // registered there is not a WebViewJSIntf.
        return (WebViewJSIntf) shadowOf(web(page)).getJavascriptInterface("android");
    }

    private void answerHost(Intent started, Activity page) {
        // This replays the page's finish code and data into the host's onActivityResult;
        // Robolectric matches the intent against the start the host recorded to find its request
        // code.
        shadowOf(host).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    private String lastCode() {
        // This throws if no answer has arrived yet, so a missing callback fails the test.
        return answers.get(answers.size() - 1).getString("code");
    }

    @Test
    public void openInternalWebOpensThePage() {
        int[] code = new int[1];
        // Options without a url are rejected: the answer is "fail" and no page is started.
        host.callModuleMethod("GtBrowser", "openInternalWeb", "[{\"title\":\"t\"}]", answers);
        assertEquals("fail", lastCode());
        assertNull(shadowOf(host).getNextStartedActivity());

        Intent intent = open("{\"url\":\"http://127.0.0.1/a\",\"title\":\"标题\"}", code);
        WebViewActivity page = page(WebViewActivity.class, intent);
        assertEquals("标题", ((android.widget.TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("http://127.0.0.1/a", shadowOf(web(page)).getLastLoadedUrl());
        // The title bar is shown unless the options say otherwise.
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_title).getVisibility());
        // no plain-http subresources in secure pages, no other origins for file pages
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web(page).getSettings().getMixedContentMode());
        assertFalse(web(page).getSettings().getAllowUniversalAccessFromFileURLs());

        // The CustomStatusBar type gets its own request code and a BAR_HEIGHT query. For example,
        // a height of 24 gives a URL ending in ?BAR_HEIGHT=24. With showHeader false, the title
        // bar is hidden.
        intent = open("{\"url\":\"http://127.0.0.1/b\",\"type\":\"CustomStatusBar\",\"showHeader\":false}", code);
        assertEquals(1002, code[0]);
        page = page(WebViewActivity.class, intent);
        // matches() must cover the whole string, so nothing may follow the digits.
        assertTrue(shadowOf(web(page)).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1/b\\?BAR_HEIGHT=\\d+"));
        assertEquals(View.GONE, page.findViewById(R.id.rl_title).getVisibility());
    }

    @Test
    public void pageLinksHideShowCloseAndOpenApps() {
        int[] code = new int[1];
        WebViewActivity page = page(WebViewActivity.class, open("{\"url\":\"http://127.0.0.1/a\"}", code));
        WebView webView = web(page);
        // The client is taken from the shadow and called directly, so no real navigation happens.
        // A true return means the page handled the link itself.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View title = page.findViewById(R.id.rl_title);

        // Both the postar and postar_xyf intent hosts toggle the title bar.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://postar/hidden_title"));
        assertEquals(View.GONE, title.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://postar_xyf/show_title"));
        assertEquals(View.VISIBLE, title.getVisibility());
        // other postar links are swallowed; pages load in the WebView
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://postar/unknown"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/next"));

        // an installed app opens, a missing one toasts with its name
        assertTrue(client.shouldOverrideUrlLoading(webView, "taobao://item?id=1"));
        assertEquals(Uri.parse("taobao://item?id=1"), shadowOf(page).getNextStartedActivity().getData());
        // From here on, unresolvable intents throw when started, which drives the page into its
        // missing-app toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] apps = {{"imeituan://w", "美团"}, {"alipays://p", "支付宝"}, {"weixin://dl", "客户端"}};
        for (String[] app : apps) {
            assertTrue(client.shouldOverrideUrlLoading(webView, app[0]));
            // The toast repeats the app's display name twice; the last scheme falls back to a
            // generic name.
            assertEquals("未安装" + app[1] + "，请安装" + app[1] + "后再试", ShadowToast.getTextOfLatestToast());
        }

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://postar_yyf/close_action"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void policyCountsDownThenAgreeOrBack() {
        int[] code = new int[1];
        Intent intent = open("{\"url\":\"http://127.0.0.1/policy\",\"type\":\"policy\"}", code);
        // The policy type is opened with request code 1001, and its agree button starts disabled.
        assertEquals(1001, code[0]);
        WebViewActivity page = page(WebViewActivity.class, intent);
        android.widget.TextView agree = page.findViewById(R.id.tv_policy_agree);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_bottom).getVisibility());
        assertFalse(agree.isEnabled());

        // The countdown starts only when the page finishes loading. The first idle runs the first
        // tick, which shows the full ten seconds.
        shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), "http://127.0.0.1/policy");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下一步(10s)", agree.getText().toString());
        // Nine more one-second ticks bring the label to 1s, and the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("下一步(1s)", agree.getText().toString());
        assertFalse(agree.isEnabled());
        // The tenth tick drops the counter and enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("下一步", agree.getText().toString());
        assertTrue(agree.isEnabled());

        agree.performClick();
        // Agreeing sets a result and finishes the page; replaying it gives "success-agree", while
        // leaving with back gives "fail".
        answerHost(intent, page);
        assertEquals("success-agree", lastCode());

        intent = open("{\"url\":\"http://127.0.0.1/policy\",\"type\":\"policy\"}", code);
        page = page(WebViewActivity.class, intent);
        page.onBackPressed();
        answerHost(intent, page);
        assertEquals("fail", lastCode());
    }

    @Test
    public void pdfUnder1MbOpensTheViewer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths containing "big" get exactly 1,048,576 bytes and all others get 4096, so the
            // big file sits at the limit and the small one is well under it.
            byte[] body = new byte[exchange.getRequestURI().getPath().contains("big") ? 1048576 : 4096];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A pool lets the server answer both pages' requests at the same time instead of one after
        // another.
        ExecutorService executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            String pdf = "{\"type\":\"typePDFUrl\",\"url\":\"" + base;
            int[] code = new int[1];
            // The pages fetch the files away from the main thread, so their URLs are not loaded
            // yet when setup returns.
            WebViewActivity big = page(WebViewActivity.class, open(pdf + "/big.pdf\"}", code));
            WebViewActivity small = page(WebViewActivity.class, open(pdf + "/a.pdf\"}", code));
            // The viewer is a bundled asset page that takes the remote PDF URL as its whole query
            // string.
            String viewer = "file:///android_asset/html/show_pdf.html?" + base + "/a.pdf";
            // This polls up to 100 times at 50 ms each, about five seconds. It idles the main
            // looper on every pass so the page's posted load can run.
            for (int i = 0; i < 100 && !viewer.equals(shadowOf(web(small)).getLastLoadedUrl()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(viewer, shadowOf(web(small)).getLastLoadedUrl());
            // The viewer page gets file-URL universal access, unlike the ordinary page in the
            // first test, where it stays off.
            assertTrue(web(small).getSettings().getAllowUniversalAccessFromFileURLs());
            // An extra wait gives the big file time to finish; it must still load nothing.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(web(big)).getLastLoadedUrl());
            // Opening the script assets throws if they are not bundled, so these lines check that
            // the viewer's dependencies are present.
            host.getAssets().open("html/pdfjs/pdf.min.js").close();
            host.getAssets().open("html/pdfjs/pdf.worker.min.js").close();
        } finally {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    @Test
    public void pageNavigatesAndOpensAliAndWeChat() {
        int[] code = new int[1];
        Intent intent = open("{\"url\":\"http://127.0.0.1/a\"}", code);
        WebViewActivity page = page(WebViewActivity.class, intent);
        WebViewJSIntf js = js(page);

        // The bridge opens a fresh WebViewActivity and passes the target in the "url" extra.
        js.openNewWebView("http://127.0.0.1/n", "新页");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://127.0.0.1/n", next.getStringExtra("url"));

        // With history available, goBack navigates the WebView; without it, as at the end of this
        // test, the page finishes.
        shadowOf(web(page)).setCanGoBack(true);
        js.goBack();
        assertEquals(1, shadowOf(web(page)).getGoBackInvocations());

        host.callModuleMethod("GtBrowser", "wxScheme", "[{\"wxScheme\":\"weixin://a\"}]", answers);
        assertEquals(Uri.parse("weixin://a"), shadowOf(host).getNextStartedActivity().getData());
        // postMsg takes a JSON object whose data field is itself a JSON string, hence the double
        // escaping.
        js.postMsg("{\"methodName\":\"wxScheme\",\"data\":\"{\\\"wxScheme\\\":\\\"weixin://dl/business/?t=1\\\"}\"}");
        assertEquals(Uri.parse("weixin://dl/business/?t=1"), shadowOf(page).getNextStartedActivity().getData());
        // The URL carries the target scheme percent-encoded in its scheme parameter, after a
        // leading space. The expected started URI shows the value decoded and without that space.
        String ali = "{\"methodName\":\"openAli\",\"data\":\"{\\\"aliUrl\\\":\\\"https://ulink.alipay.com/?scheme= alipays%3A%2F%2Fplatformapi%2FstartApp%3FappId%3D1\\\"}\"}";
        js.postMsg(ali);
        assertEquals("您还未安装支付宝APP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
        // Until this package is installed, the open is refused with a toast and nothing starts.
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(page.getPackageManager()).installPackage(alipay);
        js.postMsg(ali);
        assertEquals(Uri.parse("alipays://platformapi/startApp?appId=1"), shadowOf(page).getNextStartedActivity().getData());

        // WeChat missing: nothing opens, nothing crashes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With nothing to resolve the scheme, neither the bridge nor the module starts an
        // activity, and neither throws.
        js.wxScheme("weixin://a");
        host.callModuleMethod("GtBrowser", "wxScheme", "[{\"wxScheme\":\"weixin://a\"}]", answers);
        assertNull(shadowOf(page).getNextStartedActivity());

        // Each finish path gets its own page built from the same intent, because a finishing page
        // cannot be reused.
        js.postMsg("{\"methodName\":\"nativeBackNav\"}");
        assertTrue(page.isFinishing());
        page = page(WebViewActivity.class, intent);
        js(page).finishThis();
        assertTrue(page.isFinishing());
        page = page(WebViewActivity.class, intent);
        js(page).goBack();
        assertTrue(page.isFinishing());
    }

    @Test
    public void faceVerifyPageGetsCameraOrRecordsVideo() {
        // The camera permission is granted up front, so the page can answer the WebView request
        // without asking at runtime.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] code = new int[1];
        WebViewActivity page = page(WebViewActivity.class, open("{\"url\":\"https://kyc.qcloud.com/h5/face\"}", code));
        WebView webView = web(page);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        List<String[]> granted = new ArrayList<>();
        // A request from a foreign origin is never granted; the face-verify origin gets video
        // capture.
        chrome.onPermissionRequest(request("https://evil.example/", granted));
        assertTrue(granted.isEmpty());
        chrome.onPermissionRequest(request("https://kyc.qcloud.com/", granted));
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted.get(0)[0]);

        List<Uri[]> chosen = new ArrayList<>();
        // The callback records every delivery, including null, in order.
        ValueCallback<Uri[]> files = chosen::add;
        Uri video = Uri.parse("content://media/video/7");
        // The first pass returns the recorded video and the second is cancelled. A cancel delivers
        // null even though the result intent carries data.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(chrome.onShowFileChooser(webView, files, chooser("video/*")));
            ShadowActivity.IntentForResult record = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
            // The page starts video capture for its result with request code 17.
            assertEquals(17, record.requestCode);
            shadowOf(page).receiveResult(record.intent, result, new Intent().setData(video));
        }
        assertEquals(video, chosen.get(0)[0]);
        assertNull(chosen.get(1));
    }

    @Test
    public void faceVerifyOriginAndChooserRules() {
        WBH5FaceVerifySDK sdk = WBH5FaceVerifySDK.getInstance();
        // Subdomains such as kyc1 pass, but a host that only starts with the face-verify domain
        // does not.
        assertTrue(sdk.isTencentH5FaceVerify("https://kyc.qcloud.com/"));
        assertTrue(sdk.isTencentH5FaceVerify("https://kyc1.qcloud.com"));
        assertFalse(sdk.isTencentH5FaceVerify("https://kyc.qcloud.com.evil.cn/"));

        WebView webView = new WebView(host);
        webView.loadUrl("https://kyc.qcloud.com/h5/face");
        // The chooser counts as face verify only for a video accept type on a face-verify page;
        // image types and other pages are rejected.
        assertTrue(sdk.isTencentH5FaceVerify(webView, chooser("video/*"), null));
        assertFalse(sdk.isTencentH5FaceVerify(webView, chooser("image/*"), null));
        webView.loadUrl("https://127.0.0.1/upload");
        assertFalse(sdk.isTencentH5FaceVerify(webView, chooser("video/*"), null));
    }

    @Test
    public void faceAuthPagesAnswerTheirResults() {
        int[] code = new int[1];
        Intent intent = open("{\"url\":\"https://127.0.0.1/auth\",\"type\":\"faceAuth\"}", code);
        // faceAuth opens JYFaceWebViewActivity with request code 1003, not the plain page.
        assertEquals(1003, code[0]);
        assertEquals(JYFaceWebViewActivity.class.getName(), intent.getComponent().getClassName());
        JYFaceWebViewActivity page = page(JYFaceWebViewActivity.class, intent);
        assertEquals("https://127.0.0.1/auth", shadowOf(web(page)).getLastLoadedUrl());
        // A passing check followed by finishAuth is answered as "success-faceAuth".
        js(page).onDoubleLivingResult(true);
        js(page).finishAuth();
        answerHost(intent, page);
        assertEquals("success-faceAuth", lastCode());
        // closed without a result: the check failed
        page = page(JYFaceWebViewActivity.class, intent);
        page.onBackPressed();
        answerHost(intent, page);
        assertEquals("fail", lastCode());

        // doubleFaceAuth uses request code 1004, and its success answer also carries isSuccess
        // true.
        intent = open("{\"url\":\"https://face.iserviceapi.com/a\",\"type\":\"doubleFaceAuth\"}", code);
        assertEquals(1004, code[0]);
        page = page(JYFaceWebViewActivity.class, intent);
        js(page).onDoubleLivingResult(true);
        js(page).finishAuth();
        answerHost(intent, page);
        assertEquals("success-doubleFaceAuth", lastCode());
        assertTrue(answers.get(answers.size() - 1).getBoolean("isSuccess"));
        // a failed check, or a page closed without a result, is told as fail
        page = page(JYFaceWebViewActivity.class, intent);
        js(page).onDoubleLivingResult(false);
        page.onBackPressed();
        answerHost(intent, page);
        assertEquals("fail", lastCode());
        // Closing without a result yields exactly one answer, with no duplicate for the same
        // return.
        int before = answers.size();
        page = page(JYFaceWebViewActivity.class, intent);
        page.onBackPressed();
        answerHost(intent, page);
        assertEquals(before + 1, answers.size());
        assertEquals("fail", lastCode());

        // a page opened without a callback answers nobody
        host.callModuleMethod("GtBrowser", "openInternalWeb", "[{\"url\":\"https://127.0.0.1/p\",\"type\":\"policy\"}]", null);
        Intent policy = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(policy, Activity.RESULT_CANCELED, null);

        // A doubleFaceAuth URL off the face host still uses code 1004 but opens the plain
        // WebViewActivity.
        intent = open("{\"url\":\"https://127.0.0.1/b\",\"type\":\"doubleFaceAuth\"}", code);
        assertEquals(1004, code[0]);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
    }

    private static PermissionRequest request(String origin, List<String[]> granted) {
        // Each grant is recorded in the list, and deny does nothing, so an empty list means no
        // grant was made.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { }
        };
    }

    private static WebChromeClient.FileChooserParams chooser(String accept) {
        // This offers a single accept type with capture enabled. The title, hint and intent are
        // null, since the chooser logic tested here reads only the accept types.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
