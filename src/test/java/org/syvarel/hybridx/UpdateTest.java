/*
 * Tests H5 package updates end to end against a local UpdateServer fed from the stubs folder. It
 * checks the update result delivered through a Java callback and through a page script, and the
 * install flow in UpdateActivity. It also checks that a tampered or damaged archive is refused,
 * that folders copy correctly, and that the business server's hot update installs or rolls back on
 * a bad build signature. Each test gets a fresh server and work folder, and teardown clears update
 * state, because HybridX, AppConfig and UpdateHelper keep state across tests. waitFor polls while
 * draining the main looper, since network work finishes on other threads.
 */
package org.syvarel.hybridx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.resource.PackageUpdater;
import app.resource.SaltedHasher;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.bean.FmHotUpdateResponse;
import com.talsaza.femas.common.manager.FmStorageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.syvarel.hybridx.update.UpdateActivity;

import updateserver.UpdateServer;

/** H5 package updates against the update stand-in, which offers the pages under stubs/update-server as patch 1.2. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateTest {
    /**
     * Relative to the working directory of the test run; the expected page contents are read from
     * here as well.
     */
    private static final File PAGES = new File("stubs/update-server/pages");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private UpdateServer server;
    private File work;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        work = tmp.newFolder();
        // The codes 1 and 2 are the mainCode and subCode the tests expect back. The work folder
        // holds the archives the server serves, packages/www-1.2.zip and hot/app.zip, which some
        // tests edit in place before the client downloads them.
        server = new UpdateServer(0, PAGES, work, "k", "s", 1, 2, new File("stubs/update-server/signing-key.pk8.b64"));
        HybridX.sharedInstance().init(app);
        // The last argument is false here; updateScreen enables updates again with true when a
        // page should open the update screen.
        HybridX.sharedInstance().enableUpdate(server.getBaseUrl(), "k", "s", false);
    }

    @After
    public void stop() {
        // Updates are disabled and the installed bundle forgotten before the server stops, so no
        // later test sees this test's install.
        AppConfig.getInstance().setUpdateEnabled(false);
        UpdateHelper.setInstalledBundle(null);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // Up to 500 rounds of 20 ms, about ten seconds plus looper time. The condition is checked
        // before each round, so a condition that is already true returns at once without idling.
        for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails without a message if time runs out.
        assertTrue(ok);
    }

    private Activity openPage(String uri) {
        Intent intent = new Intent(app, FmHybridActivity.class).putExtra("uri", uri).putExtra("options", "{}");
        return Robolectric.buildActivity(FmHybridActivity.class, intent).setup().get();
    }

    private static String loadedUrl(Activity page) {
        // The URL the hybrid view last loaded, which shows whether a page came from the assets or
        // from an installed folder.
        return shadowOf(((HybridActivity) page).getHybridView().getWebView()).getLastLoadedUrl();
    }

    /** A page resumes with updates on: the check finds the patch and UpdateActivity opens over the page. */
    private UpdateActivity updateScreen() throws Exception {
        // Replaces the setup from start() with the final flag set to true.
        HybridX.sharedInstance().enableUpdate(server.getBaseUrl(), "k", "s", true);
        openPage("index.html");
        Intent[] next = new Intent[1];
        // Polls started intents until one targets UpdateActivity. Each poll consumes one intent,
        // so any other intents started in the meantime are skipped.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && UpdateActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return Robolectric.buildActivity(UpdateActivity.class, next[0]).setup().get();
    }

    @Test
    public void checkUpdateReportsTheNewerBundle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] got = new Object[3];
        // The callback can run off the test thread, so its results pass through an array and the
        // latch.
        HybridX.sharedInstance().checkUpdate((available, cur, last) -> {
            got[0] = available;
            got[1] = cur;
            got[2] = last;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(true, got[0]);
        // No current version is reported before anything is installed.
        assertNull(got[1]);
        Map<?, ?> patch = (Map<?, ?>) got[2];
        assertEquals("1.2", patch.get("name"));
        // Mode 0 and the desc download URL come from the server's patch entry.
        assertEquals(0, patch.get("mode"));
        assertEquals(1, patch.get("mainCode"));
        assertEquals(2, patch.get("subCode"));
        assertEquals(server.getBaseUrl() + "/packages/www-1.2.zip", patch.get("desc"));
    }

    @Test
    public void pageUpdateCheckGetsTheResult() throws Exception {
        Activity page = openPage("index.html");
        Bridge js = (Bridge) shadowOf(((HybridActivity) page).getHybridView().getWebView()).getJavascriptInterface("HybridX");
        // The same message a page script posts; the callback field names the script function that
        // is called with the result.
        js.postAsyncMessage("update", "check", "{\"callback\":\"app.onUpdate\"}");
        List<String> scripts = RecordingWebView.of(((HybridActivity) page).getHybridView().getWebView());
        // The result arrives as a script call: available is true, current is null, then comes the
        // patch object as JSON.
        waitFor(() -> scripts.stream().anyMatch(s -> s.contains("app.onUpdate(true,null,{")));
        String script = scripts.stream().filter(s -> s.contains("app.onUpdate(")).findFirst().get();
        // Here the name is the archive's file name, not the patch name 1.2 that the Java callback
        // reports.
        assertTrue(script, script.contains("\"mainCode\":1") && script.contains("\"subCode\":2")
                && script.contains("\"name\":\"www-1.2.zip\"") && script.contains("\"backlog\":"));
    }

    @Test
    public void updateInstallsTheBundleAndTheNextPageLoadsIt() throws Exception {
        UpdateActivity update = updateScreen();
        RecordingWebView.png(update.getWindow().getDecorView(), "update-screen");
        // Confirm starts the download and install, and the screen finishes once they are done.
        update.findViewById(R.id.hx_update_confirm).performClick();
        waitFor(update::isFinishing);
        File index = new File(UpdateHelper.getBundleDir(app), "index.html");
        // The installed index must match the served source page as UTF-8 text.
        assertEquals(new String(Files.readAllBytes(new File(PAGES, "index.html").toPath()), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        assertEquals("file://" + index.getPath(), loadedUrl(openPage("index.html")));
        // A page that the package doesn't hold comes from the app's own bundle.
        File desc = new File(UpdateHelper.getBundleDir(app), "openAccountDesc.html");
        assertTrue(desc.isFile());
        assertEquals("file://" + desc.getPath(), loadedUrl(openPage("openAccountDesc.html")));
        // The next check sends the installed codes 1.2, so nothing newer is offered.
        CountDownLatch done = new CountDownLatch(1);
        boolean[] available = {true};
        // Asks the server with the installed codes; false means nothing newer is on offer.
        AppConfig.getInstance().checkForUpdate((a, main, sub) -> {
            available[0] = a;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(available[0]);
    }

    @Test
    public void tamperedPackageIsRefusedAndTheOldBundleStays() throws Exception {
        UpdateActivity update = updateScreen();
        File zip = new File(work, "packages/www-1.2.zip");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Flips the lowest bit of the middle byte of the served archive before the client
        // downloads it.
        bytes[bytes.length / 2] ^= 1;
        Files.write(zip.toPath(), bytes);
        update.findViewById(R.id.hx_update_confirm).performClick();
        TextView message = update.findViewById(R.id.hx_update_message);
        // The refusal shows up as the refused message text, and the screen stays open.
        waitFor(() -> app.getString(R.string.hx_update_refused).contentEquals(message.getText()));
        assertFalse(update.isFinishing());
        // Nothing is written to the bundle folder, and pages still load from the app's assets.
        assertFalse(new File(UpdateHelper.getBundleDir(app), "index.html").exists());
        assertEquals("file:///android_asset/www/index.html", loadedUrl(openPage("index.html")));
    }

    @Test
    public void damagedPackageIsNotReportedAsUnpacked() throws Exception {
        File dir = tmp.newFolder();
        byte[] page = "<html>page</html>".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(page);
        ZipEntry entry = new ZipEntry("www/index.html");
        // A STORED entry is written without compression, and ZipOutputStream requires its size and
        // CRC to be set before writing.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(page.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(entry);
            out.write(page);
        }
        // One damaged byte in the stored page: its checksum no longer matches.
        byte[] zip = bytes.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset. The
        // text first appears in the stored data, because the local header before it holds only the
        // entry name.
        zip[new String(zip, StandardCharsets.ISO_8859_1).indexOf("page</html>")] ^= 1;
        Files.write(new File(dir, "package.zip").toPath(), zip);
        // Both unzip routines must report failure on the checksum mismatch.
        assertFalse(ZipUtil.unzip(dir.getPath(), "package.zip"));
        assertFalse(PackageUpdater.unzip(dir.getPath(), "package.zip"));
    }

    @Test
    public void copyFolderCopiesWhatLiesBesideWww() throws Exception {
        File from = tmp.newFolder();
        File to = tmp.newFolder();
        // Ten loose files are placed next to a www subfolder that holds its own index.html.
        for (int i = 0; i < 10; i++) {
            Files.write(new File(from, "page" + i + ".html").toPath(), new byte[]{(byte) i});
        }
        new File(from, "www").mkdir();
        Files.write(new File(from, "www/index.html").toPath(), new byte[]{1});
        assertTrue(FileUtil.copyFolder(from.getPath(), to.getPath()));
        for (int i = 0; i < 10; i++) {
            assertTrue("page" + i, new File(to, "page" + i + ".html").isFile());
        }
        // index.html ends up at the top of the target, beside the loose files, not inside a www
        // subfolder.
        assertTrue(new File(to, "index.html").isFile());
    }

    @Test
    public void hotUpdateInstallsTheBusinessServersPackageAndTheNextStartsPagesLoadIt() throws Exception {
        // The business host is the local server, with hot update turned on.
        FmBaseConfig config = new FmBaseConfig.Builder().businessHost(server.getBaseUrl() + "/")
                .businessModule("app").isEnableHotUpdate(true).build();
        FemasBaseApi.getInstance().init(app, config);
        // Init runs the hot update in the background; a non-empty stored version marks it as
        // finished.
        waitFor(() -> !"".equals(FmStorageManager.getItem(app, "femas_hot_update_version", "")));
        File index = new File(app.getFilesDir(), "femas_hot_update/www/index.html");
        // The installed folder keeps the build-signature.json that came with the package.
        assertTrue(new File(index.getParentFile(), "build-signature.json").isFile());
        assertArrayEquals(Files.readAllBytes(new File(PAGES, "index.html").toPath()), Files.readAllBytes(index.toPath()));
        // This first start still loads from the assets; the new package is used only from the next
        // init on.
        assertEquals("file:///android_asset/www/index.html", loadedUrl(openPage("index.html")));

        // A second init, like the next app start, switches pages over to the installed folder.
        FemasBaseApi.getInstance().init(app, config);
        assertEquals("file://" + index.getPath(), loadedUrl(openPage("index.html")));
        // A page the package does not hold is still found in the installed folder.
        File desc = new File(index.getParentFile(), "openAccountDesc.html");
        assertTrue(desc.isFile());
        assertEquals("file://" + desc.getPath(), loadedUrl(openPage("openAccountDesc.html")));
    }

    @Test
    public void hotUpdateRollsBackOnABadBuildSignature() throws Exception {
        // The standby folder holds a prior install whose index reads old, so the test can check
        // that it survives.
        File standby = new File(app.getFilesDir(), "femas_hot_update");
        File oldIndex = new File(standby, "www/index.html");
        oldIndex.getParentFile().mkdirs();
        Files.write(oldIndex.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Fetches the latest version and archive URL synchronously from the server.
        FmHotUpdateResponse.Data latest = FmFundRequest.createApi(server.getBaseUrl() + "/", BusinessApi.class)
                .getHotUpdateLibVersion("app").execute().body().getData();
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        params.setFileNameInZip("www/build-signature.json");
        // Opens the served archive with the password derived from its version through
        // SaltedHasher. It then replaces the build signature with one that lists no files,
        // encrypted the same way.
        try (ZipFile zip = new ZipFile(new File(work, "hot/app.zip"), SaltedHasher.hash(latest.getVersion() + "1a2b3c").toCharArray())) {
            zip.removeFile("www/build-signature.json");
            zip.addStream(new ByteArrayInputStream("{\"files\":{}}".getBytes(StandardCharsets.UTF_8)), params);
        }
        String[] result = new String[1];
        // Installs the tampered archive into standby's www folder; the callback receives the
        // success flag and a message.
        PackageUpdater.downloadAndInstall(latest.getUrl(), latest.getVersion(), standby.getPath(), "www",
                (ok, msg) -> result[0] = ok + " " + msg);
        waitFor(() -> result[0] != null);
        // The install is refused with the mismatch message, the old file is left intact and no
        // www_temp folder remains.
        assertEquals("false 压缩包不匹配", result[0]);
        assertEquals("old", new String(Files.readAllBytes(oldIndex.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(standby, "www_temp").exists());
    }
}
