/*
 * Process-wide singleton that the app sets up once through init with its Application. init
 * registers an activity lifecycle tracker, reads the manifest meta-data, caches each font named in
 * "load-fonts" from assets under www/, and, when "main-page" is set, builds and preloads a
 * HybridView for the first HybridActivity to take through getHybridView and clearHybridView. It
 * also stores the SSL-check flag and the web request listener, and passes update setup and checks
 * to AppConfig, turning the results into plain maps for Listener.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 混合开发
 *
 */
public class HybridX {

    /**
     * 版本检查回调接口
     */
    public interface Listener {
        void onUpdateCheckResult(boolean availability, Map<String, Object> curVersion, Map<String, Object> lastVersion);
    }

    /**
     * Application context set by init; it stays null until then, and enableUpdate passes whatever
     * value it holds to AppConfig.
     */
    private Context context;
    /* -- 预加载 -- */
    private HybridView hybridView = null;
    /**
     * Kept so that calling init again unregisters the old tracker before registering a new one.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Defaults to true until enableSSLCertificateCheck changes it.
     */
    private boolean sslCheckEnabled = true;
    private WebRequestListener webRequestListener;

    private HybridX() {
    }

    /**
     * "load-fonts" holds names separated by "|", and each name is itself a meta-data key whose
     * value is a path under www/ in assets; for "a||b" the empty name is skipped and keys a and b
     * are read. A font that fails to load is skipped without an error.
     */
    private void loadFonts(ApplicationInfo ai) {
        if (null == ai || null == ai.metaData) {
            return;
        }

        String metadata = ai.metaData.getString("load-fonts", null);
        if (metadata == null || metadata.isEmpty()) {
            return;
        }

        String[] fontNames = metadata.split("\\|");
        for (String fontName : fontNames) {
            if (fontName == null || fontName.isEmpty()) {
                continue;
            }

            String fontFilePath = ai.metaData.getString(fontName);
            if (fontFilePath == null || fontFilePath.isEmpty()) {
                continue;
            }

            Typeface font = null;
            try {
                font = Typeface.createFromAsset(this.context.getAssets(), "www/" + fontFilePath);
            } catch (Exception ignored) {
            }
            if (null != font) {
                TypefaceCache.getInstance().put(fontName, font);
            }
        }
    }

    /**
     * Each version becomes a map with keys name, mode (patch version), mainCode, subCode and desc
     * (download URL); a null version becomes a null map, and a null listener drops the result.
     */
    private static void dispatchUpdateResult(Listener listener, boolean availability, UpdateInfo curVersion, UpdateInfo lastVersion) {
        if (null == listener) {
            return;
        }

        Map<String, Object> curInfo = null;
        if (null != curVersion) {
            curInfo = new HashMap<>();
            curInfo.put("name", curVersion.getVersionName());
            curInfo.put("mode", curVersion.getPatchVersion());
            curInfo.put("mainCode", curVersion.getMainCode());
            curInfo.put("subCode", curVersion.getSubCode());
            curInfo.put("desc", curVersion.getDownloadUrl());
        }

        Map<String, Object> lastInfo = null;
        if (null != lastVersion) {
            lastInfo = new HashMap<>();
            lastInfo.put("name", lastVersion.getVersionName());
            lastInfo.put("mode", lastVersion.getPatchVersion());
            lastInfo.put("mainCode", lastVersion.getMainCode());
            lastInfo.put("subCode", lastVersion.getSubCode());
            lastInfo.put("desc", lastVersion.getDownloadUrl());
        }

        listener.onUpdateCheckResult(availability, curInfo, lastInfo);
    }

    /**
     * Does nothing without a non-empty "main-page" entry.
     */
    private void openMainPage(ApplicationInfo ai) {
        if (null == ai || null == ai.metaData) {
            return;
        }
        String mainPage = ai.metaData.getString("main-page", null);
        if (mainPage == null || mainPage.isEmpty()) {
            return;
        }
        this.hybridView = new HybridView(this.context);
        this.hybridView.setPageUri(mainPage);
        this.hybridView.preload();
    }

    /**
     * The holder class builds the instance once, when it is first loaded, so every caller gets the
     * same object.
     */
    public static HybridX sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    HybridView getHybridView() {
        return this.hybridView;
    }

    /**
     * 触发主动版本检查
     *
     * @param listener 回调接口
     */
    public synchronized void checkUpdate(Listener listener) {
        AppConfig config = AppConfig.getInstance();
        config.checkForUpdate((availability, curVersion, lastVersion) -> dispatchUpdateResult(listener, availability, curVersion, lastVersion));
    }

    void clearHybridView() {
        this.hybridView = null;
    }

    /**
     * 启用SSL证书校验
     *
     * @param value true-启用校验，false-关闭校验
     */
    public void enableSSLCertificateCheck(boolean value) {
        this.sslCheckEnabled = value;
    }

    /**
     * 启用自动更新
     *
     * @param baseURI   版本更新之主机地址
     * @param key       应用标识
     * @param secretKey 应用密钥
     */
    public synchronized void enableUpdate(String baseURI, String key, String secretKey) {
        enableUpdate(baseURI, key, secretKey, true);
    }

    /**
     * 配置更新
     *
     * @param baseURI      版本更新之主机地址
     * @param key          应用标识
     * @param secretKey    应用密钥
     * @param enableUpdate true-启用自动更新，false-禁用自动更新
     */
    public synchronized void enableUpdate(String baseURI, String key, String secretKey, boolean enableUpdate) {
        // The key and secret are checked first, and if either is null or empty an
        // IllegalArgumentException is thrown before anything is configured.
        if (null == key || key.isEmpty()) {
            throw new IllegalArgumentException("appKey cannot be null or empty.");
        }
        if (null == secretKey || secretKey.isEmpty()) {
            throw new IllegalArgumentException("appSecret cannot be null or empty.");
        }

        // Exactly one "/api" is appended: "x" and "x/" both become "x/api", while a null or empty
        // base becomes "".
        if (null == baseURI || baseURI.isEmpty()) {
            baseURI = "";
        } else {
            if (baseURI.endsWith("/")) {
                baseURI = baseURI + "api";
            } else {
                baseURI = baseURI + "/api";
            }
        }

        AppConfig config = AppConfig.getInstance();
        config.configure(this.context, baseURI, key, secretKey, enableUpdate);
    }

    public WebRequestListener getListener() {
        return webRequestListener;
    }

    /**
     * 初始化
     *
     * @param app android.app.Application实例
     */
    public synchronized void init(Application app) {
        if (null == app) {
            throw new IllegalArgumentException("Application cannot be null.");
        }

        // Repeated init calls replace the tracker instead of stacking a second one.
        if (null != this.lifecycleCallbacks) {
            app.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
            this.lifecycleCallbacks = null;
        }
        this.lifecycleCallbacks = new ActivityLifecycleTracker();
        app.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);

        // The application context, not the Application passed in, is stored for later font and
        // view creation.
        this.context = app.getApplicationContext();
        ApplicationInfo ai = null;
        try {
            ai = this.context.getPackageManager().getApplicationInfo(
                    this.context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure ai stays null, and fonts and the main page are then skipped, as
            // they are when the manifest declares no meta-data.
            Log.e("HybridX", "", e);
        }
        loadFonts(ai);
        openMainPage(ai);
    }

    public boolean isCheckSSLCertificate() {
        return this.sslCheckEnabled;
    }

    public void setWebRequestListener(WebRequestListener listener) {
        this.webRequestListener = listener;
    }

    public static final class Params {

        public static final String PAGE_URI = "uri";

        /**
         * 提供String对象
         */
        public static final String PAGE_PARAMS = "params";

        public static final String PAGE_OPTIONS = "options";

        private Params() {
        }

    }

    public static final class Update {

        /**
         * 版本名称
         */
        public static final String EXTRA_VERSION_NAME = "versionName";

        private Update() {
        }

    }

    private static class SingletonHolder {
        /**
         * The singleton holds a Context in a static field; it is the application context, which
         * lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        private static final HybridX INSTANCE = new HybridX();
    }

}
