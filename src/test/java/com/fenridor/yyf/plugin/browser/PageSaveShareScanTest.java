/*
 * Opens WebViewActivity through the GtBrowser module and drives it the way a page would. Messages
 * posted to the "android" JavaScript interface save images and videos and share to com.tencent.mm.
 * The chrome client's file chooser and PhotoHelper's picker handling supply files, and an
 * intercepted URL starts the QR scanner. Results come back as toasts, dialogs, started intents,
 * and javascript: URLs loaded into the WebView, which assertJs reads. Static state in
 * GtNativeMethodModule and WechatUtils is cleared before each test, so every page starts as at app
 * start.
 */
package com.fenridor.yyf.plugin.browser;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.TextureView;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fenridor.uniplugin.nativemethod.GtNativeMethodModule;
import com.fenridor.yyf.plugin.browser.photo.PhotoHelper;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.*;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.tencent.mm.opensdk.modelmsg.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.UniHostActivity;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk") // its classes lack the stack maps a JVM verifier needs
public class PageSaveShareScanTest {
    private WebViewActivity page;
    private WebView web;
    private WebViewJSIntf js;

    @Before
    public void openPage() throws Exception {
        // Static fields survive between tests in one JVM, so they are cleared to keep one test's
        // preference handle or API object out of the next test.
        GtNativeMethodModule.mSharedPref = null;
        Field api = WechatUtils.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
        UniHostActivity host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        // The module starts the page with an intent, and that intent builds the WebViewActivity
        // under test; the callback is null because no module answer is read.
        host.callModuleMethod("GtBrowser", "openInternalWeb", "[{\"url\":\"http://127.0.0.1/p\",\"title\":\"t\"}]", null);
        page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        web = page.findViewById(R.id.webView);
        // The page registers this object under the name android; the tests call postMsg on it
        // directly instead of running script.
        js = (WebViewJSIntf) shadowOf(web).getJavascriptInterface("android");
    }

    private void grant() {
        // Tests that skip the permission dialogs grant both permissions up front.
        shadowOf(page.getApplication()).grantPermissions(CAMERA, READ_MEDIA_IMAGES);
    }

    private static String toast() {
        // Idled first so toasts posted to the main thread are already shown.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertJs(String call, String... parts) {
        ShadowLooper.idleMainLooper();
        // The page reports back by loading a javascript: URL that calls the named function; each
        // part is checked as a substring of that URL.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:" + call + "("));
        for (String part : parts) assertTrue(url, url.contains(part));
    }

    private void post(String method, String data) {
        // Builds the {methodName, data} envelope the interface reads; data is pasted in raw, so it
        // must already be JSON.
        js.postMsg("{\"methodName\":\"" + method + "\",\"data\":" + data + "}");
        ShadowLooper.idleMainLooper();
    }

    private static String png() {
        // An 8×8 PNG encoded as Base64 without line breaks, used wherever a real image payload is
        // needed.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static File[] pictures() {
        File[] f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the directory does not exist, which is treated as no files.
        return f == null ? new File[0] : f;
    }

    @Test
    public void saveImageExplainsAsksThenSavesJpeg() {
        post("saveImgToLocal", "{\"img\":\"" + png() + "\",\"toastType\":\"0\"}");
        // The first post shows an explanation dialog. Its positive button leads to the system
        // request with code 100, which is answered below after granting.
        ShadowDialog.getLatestDialog().findViewById(com.fenridor.uniplugin.nativemethod.R.id.tv_positive).performClick();
        assertEquals(100, shadowOf(page).getLastRequestedPermission().requestCode);
        grant();
        page.onRequestPermissionsResult(100, new String[]{READ_MEDIA_IMAGES}, new int[]{0});
        assertEquals("保存成功", toast());
        File[] saved = pictures();
        // The PNG input is saved as one non-empty .jpg in the public Pictures directory, and a
        // media-scanner broadcast names that same file.
        assertTrue(saved.length == 1 && saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        assertTrue(shadowOf(page.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(saved[0]).equals(i.getData())));
    }

    @Test
    public void undecodableImageSavesNothingAndPageHearsFail() {
        grant();
        // Text that is not valid Base64 fails before any image decoding, and the page hears
        // saveResult with image and fail.
        post("saveImgToLocal", "{\"img\":\"not base64!\",\"toastType\":\"1\"}");
        assertJs("saveResult", "image", "fail");
        // Robolectric's BitmapFactory accepts any bytes by default. Turning that off makes valid
        // Base64 of non-image bytes decode to nothing, which must also fail without writing a
        // file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        post("saveImgToLocal", "{\"img\":\"" + Base64.encodeToString("no image".getBytes(), 0) + "\",\"toastType\":\"1\"}");
        assertEquals(0, pictures().length);
        assertJs("saveResult", "image", "fail");
    }

    private DownloadManager.Request endDownload(int status) {
        DownloadManager dm = (DownloadManager) page.getSystemService(Activity.DOWNLOAD_SERVICE);
        // The first row of the download table is the request the page enqueued; its id links the
        // shadow request to the completion broadcast.
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // Setting the status on the shadow request and sending ACTION_DOWNLOAD_COMPLETE with the
        // id ends the download as far as the page's receiver can tell.
        shadowOf(request).setStatus(status);
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        return request;
    }

    @Test
    public void saveVideoDownloadsIntoMoviesAndPageHearsSuccess() {
        grant();
        // The save enqueues a DownloadManager request and shows the downloading toast. The file is
        // named after the URL's last segment, clip.mp4, under the Movies directory.
        post("saveVideoToLocal", "{\"video\":\"http://127.0.0.1/v/clip.mp4\",\"toastType\":\"1\"}");
        assertEquals("下载中", toast());
        DownloadManager.Request request = endDownload(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_MOVIES + "/clip.mp4"));
        assertJs("saveResult", "video", "success");
    }

    @Test
    public void unsafeVideoNameFallsBackAndPauseAndFailureToast() {
        grant();
        // The encoded ../ segments would climb out of Movies, so the destination gets a numeric
        // name ending in .mp4 instead.
        post("saveVideoToLocal", "{\"video\":\"http://127.0.0.1/v/..%2F..%2Fx\",\"toastType\":\"0\"}");
        DownloadManager.Request request = endDownload(DownloadManager.STATUS_PAUSED);
        assertTrue(shadowOf(request).getDestination().getLastPathSegment().matches("\\d+\\.mp4"));
        // A paused download and a failed one each show their own toast.
        assertEquals("下载已暂停", toast());
        endDownload(DownloadManager.STATUS_FAILED);
        assertEquals("保存失败", toast());
    }

    /**
     * A minimal FileChooserParams whose only varying part is its single accept type; every other
     * answer is fixed.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        String accept = "image/*";
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{accept}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    private ShadowActivity.IntentForResult choose(List<Uri[]> answers, int button, Params params) {
        // answers::add is the ValueCallback, so each chooser result, null included, becomes the
        // next list entry. A dialog button then picks snap, album or cancel.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, params);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        return shadowOf(page).getNextStartedActivityForResult();
    }

    @Test
    public void fileChooserTakesPhotoPicksImageOrCancels() {
        grant();
        List<Uri[]> answers = new ArrayList<>();
        ShadowActivity.IntentForResult snap = choose(answers, R.id.tv_checker_snap, new Params());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, snap.intent.getAction());
        // The camera writes through a FileProvider with this authority. On RESULT_OK with no data
        // intent, the callback still receives the file's Uri, which points into the external cache
        // directory.
        assertEquals("com.fenridor.yyf.hy.imageFileProvider",
                ((Uri) snap.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        shadowOf(page).receiveResult(snap.intent, Activity.RESULT_OK, null);
        File photo = new File(answers.get(0)[0].getPath());
        assertTrue(photo.exists() && page.getExternalCacheDir().equals(photo.getParentFile()));

        ShadowActivity.IntentForResult album = choose(answers, R.id.tv_checker_album, new Params());
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        Uri picked = Uri.fromFile(new File(page.getCacheDir(), "picked.png"));
        // The album answer is the Uri from the returned data intent, passed on unchanged.
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);

        choose(answers, R.id.tv_checker_cancel, new Params());
        // Cancel answers null instead of leaving the callback waiting.
        assertNull(answers.get(2));

        Params video = new Params();
        video.accept = "video/*";
        album = choose(answers, R.id.tv_checker_album, video);
        assertEquals("*/*", album.intent.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, album.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    private Uri[] pick(String uri, int resultCode) {
        // Starts as Uri.EMPTY, so assertNull proves the callback was called with null rather than
        // never called.
        Uri[][] answer = {{Uri.EMPTY}};
        PhotoHelper.get().setUploadFileCallback(v -> answer[0] = v);
        // 10086 is the request code the helper handles; the intent carries the picked Uri as its
        // data.
        PhotoHelper.get().onActivityResult(10086, resultCode, new Intent().setData(Uri.parse(uri)));
        return answer[0];
    }

    private void documentsProvider(String authority) {
        ComponentName name = new ComponentName("docs", authority);
        // Registering a provider with the documents intent filter makes DocumentsContract treat
        // Uris of that authority as document Uris.
        shadowOf(page.getPackageManager()).addProviderIfNotPresent(name).authority = authority;
        shadowOf(page.getPackageManager()).addIntentFilterForProvider(name, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    @Test
    public void pickerResultRules() {
        // A cancelled pick answers null.
        assertNull(pick("file:///x.png", Activity.RESULT_CANCELED));
        documentsProvider("com.android.externalstorage.documents");
        documentsProvider("com.android.providers.downloads.documents");
        String storage = "content://com.android.externalstorage.documents/document/";
        // The primary:DCIM/a.jpg document on external storage resolves to that path under
        // getExternalStorageDirectory.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg")),
                pick(storage + "primary%3ADCIM%2Fa.jpg", Activity.RESULT_OK)[0]);
        // A volume other than primary cannot be resolved, so the answer is null and a load-failure
        // toast is shown.
        assertNull(pick(storage + "1A2B-3C4D%3Aa.jpg", Activity.RESULT_OK));
        assertEquals("图片加载失败，请重试", toast());
        // A downloads document with a raw: id also answers null.
        assertNull(pick("content://com.android.providers.downloads.documents/document/raw%3A%2Fa.jpg", Activity.RESULT_OK));
    }

    private static <T> T field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Reads a private field by reflection; the unchecked cast trusts the caller's expected
        // type.
        @SuppressWarnings("unchecked") T v = (T) f.get(o);
        return v;
    }

    /** Idles the main looper until the camera thread has done what the check waits for. */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Fails after 10 s. Between polls it idles the main looper and sleeps 20 ms so the camera
        // thread can make progress.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void openScanScansQrTogglesTorchAndGoesBack() throws Exception {
        grant();
        // The WebView client intercepts this intent URL and starts ScanYdcActivity for request
        // code 1033.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://postar_yyf/open_scan"));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1033, started.requestCode);
        assertEquals(ScanYdcActivity.class.getName(), started.intent.getComponent().getClassName());
        ScanYdcActivity scan = Robolectric.buildActivity(ScanYdcActivity.class, started.intent).setup().get();
        CameraPreview preview = ((DecoratedBarcodeView) scan.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // Each click on the light button flips CameraPreview's private torchOn flag; the back
        // button then finishes the scanner.
        scan.findViewById(R.id.txv_light).performClick();
        assertTrue(field(preview, CameraPreview.class, "torchOn"));
        scan.findViewById(R.id.txv_light).performClick();
        assertFalse(field(preview, CameraPreview.class, "torchOn"));
        scan.findViewById(R.id.iv_back).performClick();
        assertTrue(scan.isFinishing());

        // a second scanner gets a camera frame holding a QR code made here
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric reports no camera until one is added; a back-facing camera with id 0 lets
        // the scanner open it.
        ShadowCamera.addCameraInfo(0, back);
        // Any data source gets media info, so the shadow player accepts the sound the scanner
        // loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the scanner's beep
        ScanYdcActivity scanner = Robolectric.buildActivity(ScanYdcActivity.class, started.intent).setup().get();
        CameraPreview camera = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // Waits until the preview size is known and the view has a surface rectangle before a
        // surface is supplied.
        await(() -> camera.getPreviewSize() != null && field(camera, CameraPreview.class, "surfaceRect") != null);
        TextureView texture = field(camera, CameraPreview.class, "textureView");
        // Robolectric never creates the surface itself, so one is set and the listener is fired by
        // hand.
        texture.setSurfaceTexture(new SurfaceTexture(0));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        // The QR code's side is half the smaller preview dimension, so it fits centred in the
        // frame.
        int w = camera.getPreviewSize().width, h = camera.getPreviewSize().height, side = Math.min(w, h) / 2;
        Bitmap qr = new BarcodeEncoder().encodeBitmap("https://127.0.0.1/s?a=\"1\"", BarcodeFormat.QR_CODE, side, side);
        // An NV21 frame holds w×h luminance bytes followed by w×h/2 chroma bytes. The luminance is
        // set to white, and the QR code's low colour byte is copied into the centre, offset by (w
        // − side)/2 and (h − side)/2.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, 0, w * h, (byte) 255);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++)
                frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = (byte) (qr.getPixel(x, y) & 0xff);
        // The Camera object sits two private fields deep: cameraInstance, then the camera field of
        // its cameraManager.
        Object manager = field(field(camera, CameraPreview.class, "cameraInstance"), CameraInstance.class, "cameraManager");
        Camera device = field(manager, manager.getClass(), "camera");
        // The same frame is fed to the preview callback until the decoder finishes and the scanner
        // sets a result intent.
        await(() -> {
            shadowOf(device).invokePreviewCallback(frame);
            return shadowOf(scanner).getResultIntent() != null;
        });
        // The scanner's result code and intent are passed to the page, which calls scanResult with
        // the text; the quotes inside the text arrive escaped.
        shadowOf(page).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertJs("scanResult", "\"https://127.0.0.1/s?a=\\\"1\\\"\")");
    }

    private void installWechat() throws Exception {
        // The SDK compares the installed package's signature with this constant; copying the
        // constant into the installed PackageInfo makes the package pass that check.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) sig.get(null))};
        shadowOf(page.getPackageManager()).installPackage(wx);
    }

    private SendMessageToWX.Req share(String type, String info, int scene) {
        post("shareToWx", "{\"type\":\"" + type + "\",\"scene\":" + scene + ",\"info\":" + info + "}");
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The Req is rebuilt from the extras of the intent started toward com.tencent.mm, so the
        // test reads exactly what was sent.
        return new SendMessageToWX.Req(sent.getExtras());
    }

    @Test
    public void shareToWxNeedsWechatThenSendsIt() throws Exception {
        post("shareToWx", "{\"type\":\"text\",\"scene\":0,\"info\":{\"text\":\"hi\"}}");
        // Before the package is installed, the share only gives a toast.
        assertEquals("手机未安装微信，请安装再后使用", toast());
        installWechat();
        SendMessageToWX.Req req = share("text", "{\"text\":\"hi\"}", 1);
        // Scene 1 maps to the timeline; below, 0 maps to the session and 2 to favourites.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        // A text share puts its text in the message description.
        assertEquals("hi", req.message.description);
        post("shareToWx", "{\"type\":\"mini\",\"scene\":0,\"info\":{}}");
        // An unknown type such as mini only gives a toast.
        assertEquals("未定义分享类型", toast());
    }

    @Test
    public void shareMessageCarriesOnlyWhatIsGiven() throws Exception {
        installWechat();
        SendMessageToWX.Req url = share("url", "{\"url\":\"http://127.0.0.1/a\",\"title\":\"T\",\"desc\":\"D\",\"thumb\":\"" + png() + "\"}", 0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, url.scene);
        assertEquals("http://127.0.0.1/a", ((WXWebpageObject) url.message.mediaObject).webpageUrl);
        assertEquals("T D", url.message.title + " " + url.message.description);
        // The url share sets the title and description, plus a thumbnail taken from the Base64
        // thumb.
        assertNotNull(url.message.thumbData);
        SendMessageToWX.Req video = share("video", "{\"url\":\"http://127.0.0.1/v.mp4\"}", 2);
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, video.scene);
        assertEquals("http://127.0.0.1/v.mp4", ((WXVideoObject) video.message.mediaObject).videoUrl);
        // Fields that are not given, such as title and thumb for a video, stay null.
        assertNull(video.message.title);
        assertNull(video.message.thumbData);
        // An image share given as a data: URL still gets thumbnail bytes.
        assertNotNull(share("image", "{\"imgBase64\":\"data:image/png;base64," + png() + "\"}", 1).message.thumbData);
    }
}
