/*
 * Tests the account-opening paths against a local AccountService given the single broker id 0101.
 * It covers the OpenPlugin bridge call from a web page, an openAccount deep link into the splash
 * screen, and the photo, QR and close calls made through the account screen's web bridge. setUp
 * starts the service on a free port and writes its base URL into the app's FEMASAPP_CFMMC_URL
 * meta-data, so the code under test reads that address. It then builds a plain host activity and
 * resets FmSystemInfoUtil.lastClickTime. Work posted to the main looper only runs when the test
 * idles it, either directly or through await.
 */
package com.talsaza.femas.open;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import com.cfmmc.app.cfmmckh.activity.CfmmcMainActivity;
import com.cfmmc.app.cfmmckh.server.AccountService;
import com.selratra.android.R;
import com.selratra.app.MainActivity;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.open.activity.OpenAccountActivity;
import com.talsaza.femas.open.plugin.OpenPlugin;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.manager.PhotoManager;
import com.wellebex.khylib.qrcode.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.syvarel.hybridx.PluginManager;
import resource.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class OpenAccountTest {
    private AccountService service;
    private Activity page;

    @Before
    public void setUp() throws Exception {
        service = new AccountService(0, Collections.singleton("0101"));
        // The app's setting points at the service's free port.
        Map<String, PackageInfo> installed = ReflectionHelpers.getStaticField(ShadowPackageManager.class, "packageInfos");
        installed.get(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("FEMASAPP_CFMMC_URL", service.getBaseUrl());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset before each test, and again before the second plugin call, so that no earlier
        // call's value carries over.
        ReflectionHelpers.setStaticField(FmSystemInfoUtil.class, "lastClickTime", 0L);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Polls up to 1000 times. Each time it idles the main looper and returns the first non-null
     * value, otherwise it sleeps 10 ms. It fails with an AssertionError after about ten seconds
     * plus idling time.
     */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The page's bridge call: execute OpenPlugin with these params, answering into the page's function cb. */
    private static void callOpenPlugin(PluginManager plugins, String params) throws Exception {
        // The params value is kept as a JSON string nested inside the JSON message, next to
        // className, action and callback.
        plugins.handle("execute", new JSONObject().put("className", OpenPlugin.class.getName())
                .put("action", "open").put("params", params).put("callback", "cb"));
    }

    @Test
    public void pluginStartsAccountScreenForOpenBrokerAndShowsTipForOther() throws Exception {
        WebView web = new WebView(page);
        page.setContentView(web);
        PluginManager plugins = new PluginManager(page, web, null);
        // Broker 0101 is in the service's set. The plugin starts CfmmcMainActivity with the
        // service's open page for that broker, the mobile number and a FemasCfmmcCallBack, and it
        // answers cb(true,null).
        callOpenPlugin(plugins, "{\"brokerId\":\"0101\",\"mobileUser\":\"13800000000\"}");
        Intent started = await(() -> shadowOf(page).getNextStartedActivity());
        assertEquals(CfmmcMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(service.getBaseUrl() + "/open/index.html?brokerId=0101", started.getStringExtra("cfmmcUrl"));
        assertEquals("13800000000", started.getStringExtra("mobileNo"));
        assertTrue(started.getSerializableExtra("cfmmcCallback") instanceof OpenPlugin.FemasCfmmcCallBack);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("cb(true,null)"));

        ReflectionHelpers.setStaticField(FmSystemInfoUtil.class, "lastClickTime", 0L);
        // Broker 0202 is not in the set. No activity starts, and a dialog names the broker;
        // pressing its positive button answers cb(false,...) with the dialog's own text as the
        // message.
        callOpenPlugin(plugins, "{\"brokerId\":\"0202\"}");
        Dialog tip = await(ShadowDialog::getLatestDialog);
        String text = ((TextView) tip.findViewById(ViewIds.fmDialogContent)).getText().toString();
        assertTrue(text, text.contains("0202"));
        assertNull(shadowOf(page).getNextStartedActivity());
        tip.findViewById(ViewIds.fmDialogPositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("cb(false,'" + text + "')"));
    }

    @Test
    public void splashOpenAccountLinkRunsAccountFlowAndClosesAfter() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selratra://openAccount?brokerId=0101&channel=app"));
        // MainActivity is launched with the link. After two simulated seconds the positive button
        // of the latest dialog is pressed, and only then is the open-account activity started for
        // a result.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().findViewById(ViewIds.fmDialogPositive).performClick(); // the policy
        ShadowActivity.IntentForResult open = await(() -> shadowOf(splash).getNextStartedActivityForResult());
        // The target is found by resolving the intent through the package manager, not by reading
        // a component from it. The intent must also carry the app's package name as a category.
        ActivityInfo target = splash.getPackageManager().resolveActivity(open.intent, 0).activityInfo;
        assertEquals(OpenAccountActivity.class.getName(), target.name);
        assertTrue(open.intent.hasCategory(splash.getPackageName()));

        // The flow activity is built from a copy of that intent, and it must pass brokerId and
        // channel from the link on to CfmmcMainActivity.
        OpenAccountActivity flow = Robolectric.buildActivity(OpenAccountActivity.class, new Intent(open.intent)).setup().get();
        ShadowActivity.IntentForResult account = await(() -> shadowOf(flow).getNextStartedActivityForResult());
        assertEquals(CfmmcMainActivity.class.getName(), account.intent.getComponent().getClassName());
        assertEquals("0101", account.intent.getStringExtra("brokerId"));
        assertEquals("app", account.intent.getStringExtra("channel"));
        // Results are handed back by hand. RESULT_OK from the account screen finishes the flow
        // activity, and the splash finishes only after receiving the flow's own result code and
        // data.
        assertFalse(splash.isFinishing());
        shadowOf(flow).receiveResult(account.intent, Activity.RESULT_OK, null);
        assertTrue(flow.isFinishing());
        shadowOf(splash).receiveResult(open.intent, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void accountScreenPhotoAndQrRequestsComeBackThroughPhotoManager() throws Exception {
        // CAMERA is granted before the screen is built, so pressing the dialog's camera button
        // starts the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(page, CfmmcMainActivity.class)
                .putExtra("cfmmcUrl", service.getBaseUrl() + "/open/index.html?brokerId=0101")
                .putExtra("cfmmcCallback", new OpenPlugin.FemasCfmmcCallBack());
        CfmmcMainActivity screen = Robolectric.buildActivity(CfmmcMainActivity.class, intent).setup().get();
        // The screen's WebView is reached through KhyHandle.getKhyHandle(). Its shadow exposes the
        // khy bridge object, whose methods are called by reflection the way the page would call
        // them.
        ShadowWebView web = shadowOf(KhyHandle.getKhyHandle().webView);
        Object bridge = web.getJavascriptInterface("khy");

        // An idcard_front photo request shows a dialog. Its camera button starts
        // ACTION_IMAGE_CAPTURE for a result with request code 9990.
        bridge.getClass().getMethod("photo", String.class, int.class).invoke(bridge, "idcard_front", 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_Camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(9990, camera.requestCode);
        // Writes a 40 by 30 JPEG at the path PhotoManager chose, in place of the camera's output.
        File photo = new File(PhotoManager.instance.imagePath);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // On RESULT_OK the screen loads an onPhotoResult script carrying request code 9990 and
        // image data rather than the value -1, and it deletes the photo file.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        String js = web.getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:onPhotoResult('81',{\"requestCode\":9990,\"image\":\""));
        assertFalse(js, js.contains("\"image\":\"-1\""));
        assertFalse(photo.exists());

        // qrCode starts CaptureActivity, and the "result" extra it returns is passed to the page
        // unchanged as the quoted argument of onQrCodeResult.
        bridge.getClass().getMethod("qrCode").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "broker:0101"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onQrCodeResult(\"broker:0101\")", web.getLastLoadedUrl());

        // Calling close with code 0 finishes the account screen.
        bridge.getClass().getMethod("close", int.class, String.class).invoke(bridge, 0, "done");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
