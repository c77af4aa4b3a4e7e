/*
 * Runs the common plugins end to end inside a Robolectric-hosted FmRemoteActivity. Each test sends
 * a plugin call through the page's HybridX JavaScript bridge, runs the main looper, then checks
 * the Android shadows for side effects and the WebView for the callback scripts the plugin sends
 * back. The execute helper builds the JSON request, await polls for replies from plugins that work
 * off the main thread, and reply cuts a recorded script down to its status and payload. Replies
 * pile up in one recorded list per WebView during a test, so later assertions index that list by
 * call order. MockWebServer answers the HTTP, upload and download calls.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.robolectric.shadows.ShadowProcess;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;

import com.talsaza.femas.common.activity.FmRemoteActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.RecordingWebView;
import org.syvarel.hybridx.WebBridge;

/** The common plugins, called as a remote page calls them: HybridX.postAsyncMessage("plugin", "execute", ...). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = RecordingWebView.class)
public class PluginsTest {

    /**
     * Prefix that execute adds to bare plugin names; a name that already contains a dot is used as
     * it is.
     */
    static final String PKG = "com.talsaza.femas.common.plugin.";

    /**
     * Built and taken through setup for every test, since JUnit makes a fresh instance per test
     * method; the extras give the page a local uri and an empty options object.
     */
    ActivityController<FmRemoteActivity> controller = Robolectric.buildActivity(FmRemoteActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), FmRemoteActivity.class)
                    .putExtra("uri", "http://localhost/page.html").putExtra("options", "{}")).setup();
    /**
     * The started page under test; its WebView carries the bridge and records the replies.
     */
    FmRemoteActivity page = controller.get();

    WebView webView() {
        // Looks the WebView up by the library's id in the page's layout.
        return page.findViewById(IdRes.WEB_VIEW);
    }

    WebBridge hybridX() {
        // The object the page registered under the JavaScript name HybridX; calling it here
        // reaches the same entry point a page script's HybridX call would.
        return (WebBridge) shadowOf(webView()).getJavascriptInterface("HybridX");
    }

    static void idle() {
        // Runs every task queued on the main looper, so work a plugin posts back to the UI thread,
        // such as its callback script, is done before the test reads results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one plugin action and returns the scripts sent back to the page. */
    List<String> execute(String plugin, String action, String params) throws Exception {
        // For example "AuthenPlugin" becomes com.talsaza.femas.common.plugin.AuthenPlugin, while
        // com.example.NoSuchPlugin is kept as given; the callback is always cb, which reply looks
        // for.
        JSONObject args = new JSONObject().put("className", plugin.contains(".") ? plugin : PKG + plugin)
                .put("action", action).put("params", params).put("callback", "cb");
        hybridX().postAsyncMessage("plugin", "execute", args.toString());
        // Without this idle, a reply posted to the main thread would not be recorded yet.
        idle();
        // The list holds every script the WebView has recorded so far in the test, not just this
        // call's, so tests index it by call order.
        return RecordingWebView.of(webView());
    }

    /** Waits for the n-th reply from a plugin that answers from another thread. */
    List<String> await(int n) throws Exception {
        // The loop rereads size on this same list and the tests read earlier lists after later
        // calls, so both rely on the list growing as scripts are recorded.
        List<String> scripts = RecordingWebView.of(webView());
        // At most 200 rounds of 50 ms, about ten seconds, idling the looper each round so replies
        // posted from worker threads reach the WebView; it stops once n scripts exist.
        for (int i = 0; i < 200 && scripts.size() < n; i++) {
            Thread.sleep(50);
            idle();
        }
        // On timeout the short list is returned as it is, and the caller's get then fails instead
        // of this method.
        return scripts;
    }

    static String reply(String script) {
        // Skips the four characters of "{cb(" and stops before the last ");}", so
        // "...{cb(true,'x');}" gives "true,'x'"; a script without both markers is not handled.
        return script.substring(script.indexOf("{cb(") + 4, script.lastIndexOf(");}"));
    }

    @Test
    public void unknownClassIsNotFoundAndSyncCallsAnswerDirectly() throws Exception {
        // An unknown class name answers false with a not-found message instead of throwing out of
        // the bridge.
        List<String> scripts = execute("com.example.NoSuchPlugin", "1001", "");
        assertEquals("false,'Plugin: com.example.NoSuchPlugin not found'", reply(scripts.get(0)));
        // The sync path returns the plugin's result as the value of the bridge call itself;
        // SystemPlugin action 1012 gives a JSON object that holds osVersion.
        String sync = hybridX().postSyncMessage("plugin", "executeSync",
                new JSONObject().put("className", PKG + "SystemPlugin").put("action", "1012").toString());
        assertTrue(sync, new JSONObject(sync).has("osVersion"));
    }

    @Test
    public void authenHashesAndGivesMarketInfo() throws Exception {
        // Both calls add to one recorded list, so index 0 is the 1001 answer for the "abc"
        // parameter and index 1 is the 1003 answer.
        execute("AuthenPlugin", "1001", "abc");
        List<String> scripts = execute("AuthenPlugin", "1003", "{\"company\":\"0001\",\"date\":\"20260101\"}");
        assertEquals("true,'900150983cd24fb0d6963f7d28e17f72'", reply(scripts.get(0)));
        // Drops the six characters of "true,'" and the closing quote, so "true,'{...}'" leaves the
        // bare JSON object "{...}".
        JSONObject info = new JSONObject(reply(scripts.get(1)).substring(6, reply(scripts.get(1)).length() - 1));
        assertFalse(info.getString("deviceId").isEmpty());
        assertFalse(info.getString("license").isEmpty());
    }

    @Test
    public void mediaPlaysTheAssetSoundVibratesAndStops() throws Exception {
        // A one-slot array lets the lambda record which data source the player was given.
        DataSource[] played = {null};
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played[0] = ds;
            // Reports every source as 400 ms long with no preparation delay, so the shadow player
            // is ready at once.
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        Vibrator vibrator = (Vibrator) page.getSystemService(Context.VIBRATOR_SERVICE);
        // Action 1003 both plays a sound and starts a 1000 ms vibration.
        execute("MediaPlugin", "1003", "{}");
        assertTrue(played[0] != null);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        // Action 1004 cancels the vibration.
        execute("MediaPlugin", "1004", "");
        assertFalse(shadowOf(vibrator).isVibrating());
        // The time parameter counts seconds, so "2" becomes a 2000 ms vibration.
        execute("MediaPlugin", "1002", "{\"time\":\"2\"}");
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void tradeTimerSendsOnlineUntilDestroyed() throws Exception {
        // The base API singleton is set up with a default config before the plugin runs.
        FemasBaseApi.getInstance().init(page, new FmBaseConfig.Builder().build());
        // Counts the onOnline broadcasts heard through FmBroadcastManager.
        int[] heard = {0};
        FmBroadcastManager.listen(page, new String[]{"onOnline"}, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0]++;
            }
        });
        execute("TradePlugin", "1001", "1");
        // Moving the main looper's clock on by 61 seconds yields exactly one broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(1, heard[0]);
        // The destroy message carries only the class name; the 180 seconds after it bring no
        // further broadcast, so destroy has to stop the timer.
        hybridX().postAsyncMessage("plugin", "destroy", new JSONObject().put("className", PKG + "TradePlugin").toString());
        shadowOf(Looper.getMainLooper()).idleFor(180, TimeUnit.SECONDS);
        assertEquals(1, heard[0]);
    }

    @Test
    public void fileDownloadsThroughBrowserOrDownloadManagerAndPicksFiles() throws Exception {
        // A plain url is opened in another activity whose data is the link.
        execute("FMFilePlugin", "1001", "{\"url\":\"http://127.0.0.1/a.pdf\"}");
        assertEquals("http://127.0.0.1/a.pdf", shadowOf(page).getNextStartedActivity().getDataString());
        // With downloadUrl, fileName and downloadAction dm, the file goes to the system
        // DownloadManager instead, counted as one request on its shadow.
        execute("FMFilePlugin", "1001", "{\"downloadUrl\":\"http://127.0.0.1/b.pdf\",\"fileName\":\"b.pdf\",\"downloadAction\":\"dm\"}");
        DownloadManager dm = (DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // the harmless mistakes: no link, or no file name for the download manager
        execute("FMFilePlugin", "1001", "{\"url\":\"\"}");
        List<String> scripts = execute("FMFilePlugin", "1001", "{\"url\":\"http://127.0.0.1/c\",\"downloadAction\":\"dm\"}");
        // The two failures sit at indexes 0 and 1, so the two successful downloads above recorded
        // no reply; the messages come in the order of the mistakes in the comment above.
        assertEquals("false,'下载链接为空'", reply(scripts.get(0)));
        assertEquals("false,'下载文件名称为空'", reply(scripts.get(1)));
        // Action 1002 starts a chooser for result with request code 1002; it wraps a GET_CONTENT
        // intent that allows several picks when multi is true.
        execute("FMFilePlugin", "1002", "{\"multi\":true}");
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1002, pick.requestCode);
        Intent chooser = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void uploadSendsListedFilesAndAnswersWithServerReply() throws Exception {
        // A four-byte file in the page's cache directory is the only entry in the upload list.
        File file = new File(page.getCacheDir(), "id.jpg");
        Files.write(file.toPath(), "JPEG".getBytes());
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"errorCode\":\"0\"}"));
            server.start();
            // Each list entry gives a path and a field name, and the name reappears in the
            // multipart body.
            JSONObject params = new JSONObject().put("uploadUrl", server.url("/upload").toString())
                    .put("fileList", new org.json.JSONArray().put(new JSONObject().put("path", file.getPath()).put("name", "front")));
            execute("FMFilePlugin", "1003", params.toString());
            // storage permission is asked first; the upload goes once the page hears it is granted
            org.robolectric.shadows.ShadowActivity.PermissionsRequest ask = shadowOf(page).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
            // Each result entry is 0, which is PackageManager.PERMISSION_GRANTED.
            page.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
            // The server body comes back unchanged inside true,'...'; the upload finishes off the
            // main thread, hence await.
            assertEquals("true,'{\"errorCode\":\"0\"}'", reply(await(1).get(0)));
            assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"front\""));
        }
        // the harmless mistake: no file list
        List<String> scripts = execute("UploadPlugin", "1001", "{\"url\":\"http://127.0.0.1/u\"}");
        // Index 1, because the upload answer above is still index 0 in the same list.
        assertEquals("false,'参数错误或不完整'", reply(scripts.get(1)));
        // a list of which no file is found ends in the listener's failure
        Throwable[] failed = {null};
        // An empty FileItem matches no file; the failure is checked right after the call, so it
        // has to be delivered before uploadFiles returns.
        FmFundRequest.uploadFiles(page, "http://127.0.0.1/u", List.of(new UploadBean.FileItem()), new FmFundCallBack.FmUploadFilesListener() {
            public void onFailure(Throwable t) { failed[0] = t; }
            public void onProgress(int progress, long currentSize, long totalSize) { }
            public void onFinished(UploadBean.Response response) { }
        });
        assertTrue(failed[0] instanceof IllegalStateException);
    }

    @Test
    public void httpPostsAndGetsThroughThePage() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The Java literal gives the body {"msg":"a\\b"}, a single JSON-escaped backslash.
            server.enqueue(new MockResponse().setBody("{\"msg\":\"a\\\\b\"}"));
            server.enqueue(new MockResponse().setBody("{\"n\":1}"));
            server.start();
            String base = server.url("/").toString();
            execute("HttpPlugin", "1001", new JSONObject().put("url", base).put("path", "/api/login")
                    .put("header", new JSONObject().put("token", "t1")).put("params", new JSONObject().put("user", "u").put("count", 2)).toString());
            // The reply escapes every quote and backslash again, so {"msg":"a\\b"} becomes
            // {\"msg\":\"a\\\\b\"} inside the single-quoted script argument.
            assertEquals("true,'{\\\"msg\\\":\\\"a\\\\\\\\b\\\"}'", reply(await(1).get(0)));
            RecordedRequest post = server.takeRequest();
            // Action 1001 posts to url plus path, sends the header entries as request headers and
            // sends params as a form body.
            assertEquals("POST /api/login", post.getMethod() + " " + post.getPath());
            assertEquals("t1", post.getHeader("token"));
            // count comes before user although user was put first, so the test fixes this field
            // order.
            assertEquals("count=2&user=u", post.getBody().readUtf8());
            // Action 1002 is a GET; the path quote, given without a slash, is requested as /quote.
            execute("HttpPlugin", "1002", new JSONObject().put("url", base).put("path", "quote").toString());
            assertTrue(reply(await(2).get(1)).startsWith("true,"));
            assertEquals("/quote", server.takeRequest().getPath());
        }
        // the harmless mistake: no url
        List<String> scripts = execute("HttpPlugin", "1002", "{\"path\":\"x\"}");
        // Index 2 comes after the two answers above; a missing url ends in the general
        // execute-error message instead of a specific one.
        assertTrue(scripts.get(2), reply(scripts.get(2)).startsWith("false,'Plugin: " + PKG + "HttpPlugin execute error"));
    }

    @Test
    public void systemActionsActOnThePageAndDevice() throws Exception {
        // Action 1005 sets or clears FLAG_SECURE on the page window from a true or false
        // parameter.
        execute("SystemPlugin", "1005", "true");
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        execute("SystemPlugin", "1005", "false");
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // Action 1009 with true keeps the screen on.
        execute("SystemPlugin", "1009", "true");
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Action 1006 opens the given link.
        execute("SystemPlugin", "1006", "https://localhost/help");
        assertEquals("https://localhost/help", shadowOf(page).getNextStartedActivity().getDataString());
        execute("SystemPlugin", "1010", "");
        assertEquals("market://details?id=" + page.getPackageName(), shadowOf(page).getNextStartedActivity().getDataString());
        // The details-settings intent is registered with a resolving activity in the shadow
        // package manager, so action 1015 finds a target for it.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.setData(android.net.Uri.fromParts("package", page.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(details, settings);
        execute("SystemPlugin", "1015", "");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Action 1007 takes a data URL; a real 4x4 PNG is Base64-encoded after the
        // data:image/png;base64, prefix, and saving it inserts a row under the external images
        // URI.
        execute("SystemPlugin", "1007", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(page.getContentResolver()).getInsertStatements().get(0).getUri());

        // The first 1003 runs while location is denied and the second after it is granted,
        // answering false,null then true,null; they sit at indexes 0 and 1, so none of the earlier
        // system actions recorded a reply.
        List<String> scripts = execute("SystemPlugin", "1003", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        execute("SystemPlugin", "1003", "");
        assertEquals("false,null", reply(scripts.get(0)));
        assertEquals("true,null", reply(scripts.get(1)));

        // Action 1013 switches the page locale, and en gives Locale.ENGLISH.
        execute("SystemPlugin", "1013", "en");
        assertEquals(Locale.ENGLISH, page.getResources().getConfiguration().locale);
        // Finishing the page and then killing the process come last because each one ends the
        // page; the kill is only recorded by ShadowProcess.
        execute("SystemPlugin", "1014", "");
        assertTrue(page.isFinishing());
        execute("SystemPlugin", "1011", "");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void apkDownloadReportsProgressThenInstalls() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[6000])));
            server.start();
            // Action 1001 takes the apk URL as its bare parameter, and the download runs on
            // another thread.
            execute("SystemPlugin", "1001", server.url("/app.apk").toString());
            Intent install = null;
            // The started install activity is the sign that the download is done; the loop polls
            // for it the same way await does.
            for (int i = 0; i < 200 && install == null; i++) {
                Thread.sleep(50);
                idle();
                install = shadowOf(page).getNextStartedActivity();
            }
            List<String> scripts = RecordingWebView.of(webView());
            // The last reply is the final progress value, 100.
            assertEquals("true,'100'", reply(scripts.get(scripts.size() - 1)));
            assertEquals("application/vnd.android.package-archive", install.getType());
        }
    }

    @Test
    public void audioRecordsThenUploadsTheRecording() throws Exception {
        // the harmless mistake: no microphone permission yet
        List<String> scripts = execute("AudioPlugin", "1001", "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        execute("AudioPlugin", "1001", "");
        assertEquals("false,''", reply(scripts.get(0)));
        assertEquals("true,''", reply(scripts.get(1)));
        // Lets the recorder run briefly so there is a recording to stop.
        Thread.sleep(200);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"errorCode\":\"0\"}"));
            server.start();
            // Action 1002 stops the recording; with isUpload and uploadUrl it sends the file and
            // answers with the server body as the third reply.
            execute("AudioPlugin", "1002", new JSONObject().put("isUpload", true)
                    .put("uploadUrl", server.url("/voice").toString()).toString());
            assertEquals("true,'{\"errorCode\":\"0\"}'", reply(await(3).get(2)));
            String body = server.takeRequest().getBody().readUtf8();
            // The multipart part is named file, its file name starts with voice_, and its type is
            // audio/wav.
            assertTrue(body.contains("name=\"file\"; filename=\"voice_") && body.contains("audio/wav"));
        }
        // isUpload without an uploadUrl is refused, and the refusal is the fourth reply.
        execute("AudioPlugin", "1002", "{\"isUpload\":true}");
        assertEquals("false,'上传地址为空'", reply(scripts.get(3)));
        // stopping without an upload answers with the recording's path
        execute("AudioPlugin", "1001", "");
        Thread.sleep(200);
        String stopped = reply(execute("AudioPlugin", "1002", "{}").get(5));
        assertTrue(stopped, stopped.startsWith("true,'") && stopped.endsWith(".wav'") && stopped.contains("voice_"));
    }

    @Test
    public void httpTrustsOnlyStoredCertificatesForCheckedHosts() throws Exception {
        // The PKCS12 resource holds a private key and certificate; the key manager makes the
        // server present that certificate, which the system trust refuses on its own.
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/h4/tls.p12"), "test".toCharArray());
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "test".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // This PEM text is stored below as the list of trusted certificates.
        String pem = new String(getClass().getResourceAsStream("/h4/tls.pem").readAllBytes());
        // The shared HybridX instance keeps this switch across tests, hence the finally block that
        // turns it off.
        HybridX.sharedInstance().enableSSLCertificateCheck(true);
        try (MockWebServer server = new MockWebServer()) {
            // false means the server does not ask the client for a certificate.
            server.useHttps(tls.getSocketFactory(), false);
            server.enqueue(new MockResponse().setBody("{\"n\":1}"));
            server.start();
            String params = new JSONObject().put("url", server.url("/").toString()).put("path", "q").toString();
            FmStorageManager.save(page, "fm_ssl_certificate_list", pem);
            // the host is not among the checked ones: the system's trust refuses the private certificate
            execute("HttpPlugin", "1002", params);
            assertTrue(reply(await(1).get(0)).startsWith("false,"));
            // Listing the server's host name in a JSON array under fmSslCheckHost makes the stored
            // certificate the trust for that host, so the same call now succeeds.
            FmStorageManager.setItem(page, "fmSslCheckHost", "[\"" + server.getHostName() + "\"]");
            execute("HttpPlugin", "1002", params);
            // The body's 1 comes back as 1.0, so the payload is not passed through verbatim.
            assertEquals("true,'{\\\"n\\\":1.0}'", reply(await(2).get(1)));
        } finally {
            HybridX.sharedInstance().enableSSLCertificateCheck(false);
        }
    }
}
