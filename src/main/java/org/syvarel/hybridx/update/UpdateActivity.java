/*
 * Applies an update offered through the intent extras. A patch is downloaded on a worker thread,
 * then its MD5 is checked against the release signature and the manifest key, and the package is
 * unzipped into a cache folder and copied into the bundle directory. The version is recorded only
 * when every step succeeds. The main thread then shows the outcome, closing with RESULT_OK on
 * success and re-enabling the button otherwise. A full package is passed to an ACTION_VIEW intent
 * instead.
 */
package org.syvarel.hybridx.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.resource.PackageUpdater;

import org.syvarel.hybridx.FileUtil;
import org.syvarel.hybridx.R;
import org.syvarel.hybridx.ReleaseInfo;
import org.syvarel.hybridx.SignatureVerifier;
import org.syvarel.hybridx.StringUtils;
import org.syvarel.hybridx.UpdateHelper;
import org.syvarel.hybridx.UpdateInfo;
import org.syvarel.hybridx.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Shows a found update and applies it. A patch (the "subV" version) is downloaded from its
 * downloadUrl, its signature (the release's "backlog" value, Base64 SHA1withRSA over the package's MD5 hex)
 * checked against the manifest's "update-public-key", unzipped, copied into the installed bundle
 * folder, completed with the app's own pages that it doesn't hold and recorded; the next H5 page
 * then loads from it. An install package ("mainV" only) is
 * handed to the system to download.
 */
public class UpdateActivity extends Activity {

    private static final String TAG = "UpdateActivity";

    /**
     * The entry being applied: subV for a patch, mainV otherwise.
     */
    private UpdateInfo version;
    private boolean patch;
    private TextView messageView;
    private ProgressBar progressBar;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hx_activity_update);
        Intent intent = getIntent();
        // A bit set. The bit with value 2 marks an available patch.
        int status = intent.getIntExtra("checkStatus", 0);
        UpdateInfo main = (UpdateInfo) intent.getSerializableExtra("mainV");
        UpdateInfo sub = (UpdateInfo) intent.getSerializableExtra("subV");
        // For example, status 3 with subV present is a patch. Status 1, or status 2 with no subV,
        // falls back to mainV.
        patch = (status & 2) != 0 && sub != null;
        version = patch ? sub : main;
        // With neither entry present, the screen closes before any view is used.
        if (version == null) {
            finish();
            return;
        }
        TextView titleView = findViewById(R.id.hx_update_title);
        messageView = findViewById(R.id.hx_update_message);
        progressBar = findViewById(R.id.hx_update_progress);
        confirmButton = findViewById(R.id.hx_update_confirm);
        titleView.setText(getString(R.string.hx_update_title, version.getVersionName()));
        findViewById(R.id.hx_update_cancel).setOnClickListener(v -> finish());
        confirmButton.setOnClickListener(v -> startUpdate());
    }

    private void startUpdate() {
        // For a full package, the URL is handed to whatever activity views it. The screen then
        // closes without setting a result.
        if (!patch) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getDownloadUrl())));
            finish();
            return;
        }
        // Disabled so that a second run cannot start while one is in progress. On failure it is
        // enabled again from the main thread.
        confirmButton.setEnabled(false);
        // Network and file work run off the main thread. UI changes are posted back with
        // runOnUiThread.
        new Thread(this::installPatch).start();
    }

    private void installPatch() {
        // Emptied before use and deleted again after the attempt, so no earlier download can be
        // checked or installed.
        File folder = new File(getCacheDir(), "hybridx_update");
        FileUtil.deleteDirectory(folder);
        folder.mkdirs();
        String zipName = "package.zip";
        File zip = new File(folder, zipName);
        // Stays "failed" if any step throws or returns false. Only a rejected signature or a
        // complete install changes it.
        int result = R.string.hx_update_failed;
        try {
            download(version.getDownloadUrl(), zip);
            ReleaseInfo release = version.getRelease();
            String sign = release == null ? null : release.getSignature();
            // The MD5 hex of the downloaded file, the release signature and the manifest key are
            // all passed as they are, and any of them may be null.
            if (!SignatureVerifier.verifySignature(md5(zip), sign, publicKey())) {
                result = R.string.hx_update_refused;
            } else if (ZipUtil.unzip(folder.getPath(), zipName)) {
                File bundle = UpdateHelper.getBundleDir(this);
                FileUtil.deleteDirectory(bundle);
                bundle.mkdirs();
                // The unzipped content is read from a temp subfolder of the work folder.
                if (FileUtil.copyFolder(folder.getPath() + File.separator + "temp", bundle.getPath())
                        && PackageUpdater.copyAssetDir(this, "www", bundle.getParent())) {
                    // Runs only after both copies succeed, so a failed install records no new
                    // version.
                    UpdateHelper.savePatch(this, version.getMainCode(), version.getSubCode());
                    result = R.string.hx_update_installed;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "update failed", e);
        }
        // Runs after any exception as well, because the catch above swallows it.
        FileUtil.deleteDirectory(folder);
        final int message = result;
        // Views may only be touched on the main thread.
        runOnUiThread(() -> {
            messageView.setText(message);
            if (message == R.string.hx_update_installed) {
                setResult(RESULT_OK);
                finish();
            } else {
                confirmButton.setEnabled(true);
            }
        });
    }

    private void download(String url, File target) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 10 seconds, one for connecting and one for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(target)) {
            // This is -1 when the server sends no length. Progress is then skipped, but the
            // download continues.
            long total = conn.getContentLength();
            long done = 0;
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    // The arithmetic is done in long to avoid overflow. For example, 2048 of 8192
                    // bytes gives 2048 * 100 / 8192 = 25.
                    int percent = (int) (done * 100 / total);
                    runOnUiThread(() -> {
                        progressBar.setProgress(percent);
                        messageView.setText(getString(R.string.hx_update_downloading, percent));
                    });
                }
            }
        } finally {
            conn.disconnect();
        }
    }

    private String publicKey() throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        // Null when the manifest has no meta-data or no update-public-key entry.
        return ai.metaData == null ? null : ai.metaData.getString("update-public-key");
    }

    /**
     * Reads the file in 4 KB chunks and returns the digest as hex through StringUtils.bytesToHex.
     */
    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        return StringUtils.bytesToHex(digest.digest());
    }
}
