/*
 * Drives the launcher activity through each start route against a local BusinessServer whose data
 * folder is a fresh temporary directory for every test. setUp seeds that folder with the link
 * config, starts the server and writes its base URL into the app's FEMAS_BUSINESS_HOST metadata,
 * where the app reads the server address. Each test then builds MainActivity, runs simulated
 * main-looper time through AppStart.runLooper and inspects dialogs, started intents, stored
 * preferences and HybridX state. awaitStarted polls for started activities because the app starts
 * them only after background work.
 */
package com.selratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.server.BusinessServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.syvarel.hybridx.HybridX;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import resource.ViewIds;

/** The start: consent, Application init, the splash's routes to the main page, deep links, ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * A new folder per test is the server's data root, so files a test adds (ads, certificates) or
     * deletes never reach another test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private BusinessServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Copied before the server starts; tests that need ads or certificates add files later,
        // and the failure test deletes this one.
        Files.copy(new File("stubs/data/business/link_config.json").toPath(), new File(data.getRoot(), "link_config.json").toPath());
        server = new BusinessServer(0, data.getRoot());
        app = RuntimeEnvironment.getApplication();
        // The app's setting points at the stand-in's free port.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("FEMAS_BUSINESS_HOST", server.getBaseUrl());
        // Clearing the listener makes every test start with none, which tests check to tell
        // whether the Application init after consent has run.
        HybridX.sharedInstance().setWebRequestListener(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and sets up the activity with the given intent, then runs 1600 ms of simulated looper
     * time. That is 16 steps of 100 ms, each with a 10 ms real sleep, so delayed splash work and
     * early background answers can land.
     */
    private MainActivity launch(Intent intent) throws InterruptedException {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppStart.runLooper(1600);
        return splash;
    }

    /**
     * Uses the manifest's launcher intent, the one the system sends when the app icon is tapped.
     */
    private MainActivity launch() throws InterruptedException {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Marks the privacy consent as given; commit writes synchronously, so the launch that follows
     * already reads it.
     */
    private void consentGiven() {
        FmStorageManager.getFmSharedPreferences(app).edit().putBoolean("femas_policy_rule_agreed", true).commit();
    }

    /**
     * Polls up to 60 times, each time taking the next started intent or else running 100 ms of
     * looper time, so it gives up with null after about 6 s of simulated time. Each intent it
     * returns is removed from the shadow's queue, so a second call waits for a further start.
     */
    private static Intent awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            AppStart.runLooper(100);
        }
        return null;
    }

    @Test
    public void consentAgreeInitsAppAndOpensMainPageWithLinkConfig() throws Exception {
        MainActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私政策", ((TextView) dialog.findViewById(ViewIds.fmDialogTitle)).getText().toString());
        // Before consent no init has run, so HybridX has no listener yet.
        assertNull(HybridX.sharedInstance().getListener());

        dialog.findViewById(ViewIds.fmDialogPositive).performClick();
        Intent main = awaitStarted(splash);

        assertFalse(dialog.isShowing());
        // "AGREE_APP_RULE" reached FmApplication, which ran Application.initMainProcessAfterUserAgree.
        assertNotNull(HybridX.sharedInstance().getListener());
        // The main page opens as FmHybridActivity on index.html, with the top bar hidden and
        // marked as the main page.
        assertEquals(FmHybridActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("index.html", main.getStringExtra("uri"));
        assertEquals("{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}", main.getStringExtra("options"));
        // The link config arrived before the latch ran out: its addresses are in the version info.
        JSONObject params = new JSONObject(main.getStringExtra("params"));
        // The push address comes from the copied link_config.json; ipConfig must be the server's
        // base URL plus app/config, so it carries this test's port.
        assertEquals("127.0.0.1:9101", params.getString("ipPush"));
        assertEquals(server.getBaseUrl() + "app/config", params.getString("ipConfig"));
        assertEquals("2026-12-16", params.getString("currentReleaseTime"));
        assertTrue(params.getBoolean("isFirstInstall"));
        // After handing over to the main page, the splash finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void declineEndsTheApp() throws Exception {
        MainActivity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.fmDialogNegative).performClick();
        // One simulated second lets the decline handling finish the activity and kill the process.
        AppStart.runLooper(1000);
        assertTrue(splash.isFinishing());
        // Robolectric records the kill instead of ending the JVM, so the test can check it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // No init ran, because consent was never given.
        assertNull(HybridX.sharedInstance().getListener());
    }

    @Test
    public void secondStartWithConsentShowsNoDialog() throws Exception {
        consentGiven();
        // A process started with consent given initialises at once.
        ((android.app.Application) app).onCreate();
        assertNotNull(HybridX.sharedInstance().getListener());
        MainActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is null when no dialog was created at all, so both that case and a
        // hidden dialog pass.
        assertTrue(dialog == null || !dialog.isShowing());
        assertEquals(FmHybridActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
    }

    @Test
    public void deepLinkOpensAccountDescriptionPage() throws Exception {
        consentGiven();
        // A VIEW intent with the app's scheme replaces the launcher intent; page and brokerId come
        // from its query.
        MainActivity splash = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("selratra://openPage?page=openAccountDesc&brokerId=9")).setClass(app, MainActivity.class));
        Intent page = awaitStarted(splash);
        assertEquals(FmHybridActivity.class.getName(), page.getComponent().getClassName());
        // The page name gets .html appended, and brokerId reaches the page in the params JSON as
        // the string 9.
        assertEquals("openAccountDesc.html", page.getStringExtra("uri"));
        assertEquals("9", new JSONObject(page.getStringExtra("params")).getString("brokerId"));
        // Unlike the main-page route, the splash stays open after a deep-link page start.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void serversAdIsStoredAndTheNextStartShowsItWithCountdownTapAndSkip() throws Exception {
        consentGiven();
        Files.copy(new File("stubs/data/business/ads.json").toPath(), new File(data.getRoot(), "ads.json").toPath());
        // The image sits at ads/ad.png in the data folder; the test expects the stored ad URL to
        // be the base URL plus files/ads/ad.png.
        Files.copy(new File("stubs/data/business/ads/ad.png").toPath(), new File(data.newFolder("ads"), "ad.png").toPath());
        SharedPreferences prefs = FmStorageManager.getFmSharedPreferences(app);
        prefs.edit().putString("femas_app_version", "1.0.0").commit();
        MainActivity first = launch();
        String adUrl = server.getBaseUrl() + "files/ads/ad.png";
        // Polls up to 100 times 100 ms (10 s simulated) until the first start has stored the ad
        // URL under femasAdUrl.
        for (int i = 0; i < 100 && !adUrl.equals(prefs.getString("femasAdUrl", "")); i++) {
            AppStart.runLooper(100);
        }
        assertEquals(adUrl, prefs.getString("femasAdUrl", ""));
        // Without a stored ad the first start went on to the main page.
        assertNotNull(awaitStarted(first));

        // The second launch finds the stored ad and shows it before the main page.
        MainActivity splash = launch();
        View adContainer = splash.findViewById(ViewIds.adContainer);
        // Waits up to 300 times 50 ms (15 s simulated) for the ad container to become visible.
        for (int i = 0; i < 300 && adContainer.getVisibility() != View.VISIBLE; i++) {
            AppStart.runLooper(50);
        }
        assertEquals(View.VISIBLE, adContainer.getVisibility());
        assertEquals("5", ((TextView) splash.findViewById(ViewIds.adCountdown)).getText().toString());
        // While the ad shows with its countdown at 5, no page has been started yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A tap on the ad opens its detail page in FmRemoteActivity, at the server's detail URL
        // with the ad's id in the query.
        splash.onAdClick(null);
        Intent adPage = awaitStarted(splash);
        assertEquals(FmRemoteActivity.class.getName(), adPage.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "files/ads/detail.html?id=1", adPage.getStringExtra("uri"));
        // Taps closer than 700 ms apart count as one.
        Thread.sleep(800);
        // Skipping leaves the ad and goes on to the main page.
        splash.onSkipClick(null);
        assertEquals(FmHybridActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
    }

    /** A splash of this app that turns the SSL-certificate query on. */
    public static class SslCheckingSplash extends MainActivity {
        /**
         * Overriding this hook is the only difference from MainActivity; the test shows that true
         * makes the splash fetch and store server certificates.
         */
        @Override
        protected boolean isCheckSSLCertificate() {
            return true;
        }
    }

    @Test
    public void sslCertificateQueryStoresTheServersCertificatesAndTurnsTheCheckOn() throws Exception {
        consentGiven();
        ((android.app.Application) app).onCreate();
        File certificates = new File(data.getRoot(), "certificates");
        certificates.mkdirs();
        // The data folder gets certificates/127.0.0.1.pem, which the query is expected to return
        // for the host 127.0.0.1.
        Files.copy(new File("src/test/resources/start/127.0.0.1.pem").toPath(), new File(certificates, "127.0.0.1.pem").toPath());
        SslCheckingSplash splash = Robolectric.buildActivity(SslCheckingSplash.class, new Intent(app, SslCheckingSplash.class)).setup().get();
        AppStart.runLooper(1600);
        assertNotNull(awaitStarted(splash));
        assertTrue(HybridX.sharedInstance().isCheckSSLCertificate());
        assertEquals("[\"127.0.0.1\"]", FmStorageManager.getItem(app, "fmSslCheckHost", ""));
        String pems = FmStorageManager.read(app, "fm_ssl_certificate_list");
        assertTrue(pems.contains("BEGIN CERTIFICATE"));
        assertNotNull(FmFundRequest.loadSSLFactory(pems));
    }

    @Test
    public void marketUrlFailureStillAnswersOffTheUiThread() throws Exception {
        // Without link_config.json the request fails, and the callback must still run, with null.
        new File(data.getRoot(), "link_config.json").delete();
        CountDownLatch answered = new CountDownLatch(1);
        // Starts as "none" so that a null afterwards proves the callback ran and passed null.
        AtomicReference<Object> result = new AtomicReference<>("none");
        AtomicReference<Thread> thread = new AtomicReference<>();
        FemasBaseApi.getInstance().requestMarketUrl(null, app, (LinkConfig linkConfig) -> {
            result.set(linkConfig);
            thread.set(Thread.currentThread());
            answered.countDown();
        });
        // Waits in real time, up to 10 s, because the answer does not come through the main
        // looper.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertNull(result.get());
        // The callback must run on a thread other than the main looper's.
        assertFalse(thread.get() == android.os.Looper.getMainLooper().getThread());
    }

    @Test
    public void rootedDeviceGetsTheRiskDialogAndItsOkGoesOnToTheMainPage() throws Exception {
        consentGiven();
        // The build tag test-keys makes the app treat the device as rooted and show its risk
        // dialog.
        ShadowBuild.setTags("test-keys");
        MainActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("风险提示", ((TextView) dialog.findViewById(ViewIds.fmDialogTitle)).getText().toString());
        // The risk dialog hides its negative button, so OK is the only way on.
        assertEquals(View.GONE, dialog.findViewById(ViewIds.fmDialogNegative).getVisibility());
        dialog.findViewById(ViewIds.fmDialogPositive).performClick();
        assertEquals(FmHybridActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        // Unlike a declined consent, OK here leaves the process alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
