/*
 * A single instance keeps the application context and the FmBaseConfig passed to init, and serves
 * the rest of the base module. init starts HybridX with update checks on or off, hands three URLs
 * to the trade API, hooks web requests into interceptCheckedRequest, points HybridX at an
 * installed hot-update bundle, and may queue the hot-update and poster checks. Business host and
 * module resolve from the config first, then from manifest meta-data, and drive createBusinessApi
 * and requestMarketUrl, whose calls go through FmFundRequest. Versions, the token, and the SSL
 * host list and certificates live in FmStorageManager. The online timer reposts itself on a
 * main-looper handler until cleared.
 */
package com.talsaza.femas.common.api;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.google.gson.reflect.TypeToken;
import com.talsaza.femas.common.bean.FmBaseConfig;
import com.talsaza.femas.common.bean.FmCapResponse;
import com.talsaza.femas.common.bean.FmHotUpdateResponse;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.deep.api.FemasTradeApi;

import org.syvarel.hybridx.ActivityStack;
import org.syvarel.hybridx.AppConfig;
import org.syvarel.hybridx.HybridX;
import org.syvarel.hybridx.UpdateHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resource.PackageUpdater;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Url;

/**
 * Entry of the femas base module: keeps the app's configuration, starts HybridX and the trade
 * API, and serves the business server (host and module come from the configuration, else from
 * the manifest meta-data FEMAS_BUSINESS_HOST / FEMAS_BUSINESS_HOST_DEV and FEMAS_BUSINESS_MODULE).
 * Usable before init: the getters then answer from the meta-data or with defaults.
 */
public class FemasBaseApi {

    public interface InitListener {
        void callback(boolean isSuccess, String msg);
    }

    private interface UploadApi {
        @Multipart
        @POST
        Call<HashMap<String, Object>> uploadFiles(@Url String url, @PartMap Map<String, RequestBody> parts);
    }

    private static final String ONLINE_EVENT = "onOnline";

    /**
     * Created eagerly when the class loads, so getInstance returns the same non-null object before
     * and after init.
     */
    private static final FemasBaseApi INSTANCE = new FemasBaseApi();

    /**
     * Application context, null until init; getBusinessToken and setTradeOnlineTimer return early
     * while it is null.
     */
    private Context appContext;

    /**
     * Null until init; each reader tests it first and falls back to meta-data, false or null.
     */
    private FmBaseConfig config;

    /**
     * Bound to the main looper, so the online task runs on the UI thread whichever thread set the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable onlineTask;

    public static FemasBaseApi getInstance() {
        return INSTANCE;
    }

    /**
     * Safe to call again: each call takes the new configuration and re-initialises HybridX and
     * the trade API.
     */
    public synchronized void init(Context context, FmBaseConfig config) {
        // The application context outlives the caller's context, and the cast to Application below
        // relies on it.
        this.appContext = context.getApplicationContext();
        this.config = config;
        HybridX hybridX = HybridX.sharedInstance();
        hybridX.init((Application) appContext);
        // Update checks need both key and secret. Otherwise updates are switched off explicitly,
        // so a re-init without them turns off updates an earlier call enabled.
        if (FmStringUtil.isNotEmpty(config.getAppUpdateKey()) && FmStringUtil.isNotEmpty(config.getAppUpdateSecret())) {
            hybridX.enableUpdate(config.getAppUpdateHost(), config.getAppUpdateKey(), config.getAppUpdateSecret(),
                    config.isAutoCheckUpdate());
        } else {
            AppConfig.getInstance().setUpdateEnabled(false);
        }
        FemasTradeApi.getInstance().init(appContext, config.getTradeUrl(), config.getQueryUrl(), config.getConditionUrl());
        hybridX.setWebRequestListener(this::interceptCheckedRequest);
        // This start's pages load from the hot update installed before it.
        File hotUpdate = new File(hotUpdateDir(), "www");
        // The hot-update directory counts only when www/index.html exists; otherwise null is
        // passed.
        UpdateHelper.setInstalledBundle(new File(hotUpdate, "index.html").isFile() ? hotUpdate : null);
        // A package this check downloads arrives after setInstalledBundle above has run, so it is
        // used from the next init on.
        if (config.isEnableHotUpdate()) {
            checkHotUpdate();
        }
        if (config.isEnablePosterUpdate()) {
            checkPosterUpdate();
        }
    }

    public boolean isEnableDebug() {
        return config != null && config.isEnableDebug();
    }

    /**
     * Uses the stored context, so before init (no config, no context) this returns null.
     */
    public String getBusinessHost() {
        return getBusinessHost(appContext);
    }

    public String getBusinessModule() {
        return getBusinessModule(appContext);
    }

    /**
     * A non-empty host in the config comes first, then meta-data. With no config, as before init,
     * isDev is false and FEMAS_BUSINESS_HOST is read. A dev config without a host reads
     * FEMAS_BUSINESS_HOST_DEV.
     */
    private String getBusinessHost(Context context) {
        if (config != null && FmStringUtil.isNotEmpty(config.getBusinessHost())) {
            return config.getBusinessHost();
        }
        if (context == null) {
            return null;
        }
        boolean isDev = config != null && config.isDevEnvironment();
        return FmSystemInfoUtil.getAppMetaStr(context, isDev ? "FEMAS_BUSINESS_HOST_DEV" : "FEMAS_BUSINESS_HOST");
    }

    /**
     * Same order as the host, but with a single meta-data key that does not depend on the dev
     * flag.
     */
    public String getBusinessModule(Context context) {
        if (config != null && FmStringUtil.isNotEmpty(config.getBusinessModule())) {
            return config.getBusinessModule();
        }
        return context == null ? null : FmSystemInfoUtil.getAppMetaStr(context, "FEMAS_BUSINESS_MODULE");
    }

    @Deprecated
    public Map<String, Integer> getCertificateRes() {
        return config == null ? null : config.getCertificateRes();
    }

    @Deprecated
    public int[] getCertificateResIds() {
        return config == null ? null : config.getCertificateResIds();
    }

    /**
     * The token the page stored after signing in to the business server, or null.
     */
    public String getBusinessToken() {
        // Before init there is no context to read storage with, so the result is null.
        if (appContext == null) {
            return null;
        }
        return (String) FmStorageManager.getItem(appContext, "businessToken", "");
    }

    public void killApp() {
        ActivityStack stack = ActivityStack.getInstance();
        // Relies on pop removing the top entry, so the size falls on each pass.
        while (stack.size() > 0) {
            android.app.Activity activity = stack.pop();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * Fetches the market addresses (the business server's link config, or httpUrl when given) and
     * hands them to the listener, else to the context when it is a listener. The answer comes on
     * a background thread, null on failure, so a caller waiting on the UI thread is released.
     */
    public void requestMarketUrl(String httpUrl, Context context, IFemasInitListener listener) {
        IFemasInitListener target = listener;
        if (target == null && context instanceof IFemasInitListener) {
            target = (IFemasInitListener) context;
        }
        final IFemasInitListener callback = target;
        String url = httpUrl;
        String host = getBusinessHost(context);
        // An explicit httpUrl is used as given. Otherwise the address is built from host and
        // module, adding a slash when missing: host "h" or "h/" with module "m" both give
        // "h/m/link_config.json".
        if (FmStringUtil.isNullOrEmpty(url) && FmStringUtil.isNotEmpty(host)) {
            url = (host.endsWith("/") ? host : host + "/") + getBusinessModule(context) + "/link_config.json";
        }
        BusinessApi api = FmStringUtil.isNullOrEmpty(url) ? null : FmFundRequest.createApi(url, BusinessApi.class);
        if (api == null) {
            if (callback != null) {
                // On this path the callback runs at once, on the calling thread, with null.
                callback.onMarketUrlCallBack(null);
            }
            return;
        }
        // The same full URL is also passed to getLinkConfig; success delivers the parsed
        // LinkConfig and failure delivers null.
        FmFundRequest.enqueue(api.getLinkConfig(url), new FmFundCallBack<LinkConfig>() {
            @Override
            public void onSuccess(Call<LinkConfig> call, LinkConfig result) {
                if (callback != null) {
                    callback.onMarketUrlCallBack(result);
                }
            }

            @Override
            public void onFailure(Call<LinkConfig> call, Throwable throwable) {
                if (callback != null) {
                    callback.onMarketUrlCallBack(null);
                }
            }
        });
    }

    public Call<HashMap<String, Object>> uploadFiles(String url, Map<String, RequestBody> parts) {
        // Each upload builds its own API with a TimeoutInterceptor of 300, 300, 300. A null from
        // createApi gives a null Call, which the caller must check.
        UploadApi api = FmFundRequest.createApi(url, UploadApi.class, new FmFundRequest.TimeoutInterceptor(300, 300, 300));
        return api == null ? null : api.uploadFiles(url, parts);
    }

    public <T> void callEnqueue(Call<T> call, FmFundCallBack<T> callBack) {
        FmFundRequest.enqueue(call, callBack);
    }

    /**
     * Sends the local broadcast "onOnline" to the pages every millis milliseconds, replacing an
     * earlier timer.
     */
    public synchronized void setTradeOnlineTimer(int millis) {
        // Clearing first keeps at most one task scheduled. With millis 0 or less, or before init,
        // the call only stops any running timer.
        clearTradeOnlineTimer();
        if (millis <= 0 || appContext == null) {
            return;
        }
        // The task reschedules itself after each send. With millis 5000, the first broadcast fires
        // 5000 ms after setting and then every 5000 ms plus the time a send takes.
        onlineTask = new Runnable() {
            @Override
            public void run() {
                FmBroadcastManager.send(appContext, ONLINE_EVENT, null);
                handler.postDelayed(this, millis);
            }
        };
        handler.postDelayed(onlineTask, millis);
    }

    public synchronized void clearTradeOnlineTimer() {
        if (onlineTask != null) {
            // Removing the pending post ends the loop, because the task only continues by
            // reposting itself.
            handler.removeCallbacks(onlineTask);
            onlineTask = null;
        }
    }

    public void recordEvent(Context context, String event, HashMap<String, Object> data) {
        // Events pass on only when a config exists, analytics is enabled and a listener is set;
        // otherwise they are dropped.
        if (config == null || !config.isEnableAnalytic() || config.getAnalyticsListener() == null) {
            return;
        }
        config.getAnalyticsListener().recordEvent(context, event, data);
    }

    /**
     * The business server's API, or null without a host or module. Before init the context's
     * meta-data gives them.
     */
    public BusinessApi createBusinessApi(Context context) {
        String host = getBusinessHost(context);
        // Both host and module are required, though only the host builds the API; callers pass the
        // module to the calls themselves.
        if (FmStringUtil.isNullOrEmpty(host) || FmStringUtil.isNullOrEmpty(getBusinessModule(context))) {
            return null;
        }
        return FmFundRequest.createApi(host, BusinessApi.class);
    }

    private File hotUpdateDir() {
        // Needs appContext, so it is reached only from init, after appContext has been set.
        return new File(appContext.getFilesDir(), "femas_hot_update");
    }

    /**
     * Installs the business server's H5 package when its version differs from the installed one;
     * the pages it doesn't hold come from the app's bundle.
     */
    private void checkHotUpdate() {
        BusinessApi api = createBusinessApi(appContext);
        if (api == null) {
            return;
        }
        FmFundRequest.enqueue(api.getHotUpdateLibVersion(getBusinessModule()), new FmFundCallBack<FmHotUpdateResponse>() {
            @Override
            public void onSuccess(Call<FmHotUpdateResponse> call, FmHotUpdateResponse result) {
                FmHotUpdateResponse.Data data = result.getData();
                // Only an errorCode of "0" with a non-empty version goes on.
                if (!"0".equals(result.getErrorCode()) || data == null || FmStringUtil.isNullOrEmpty(data.getVersion())) {
                    return;
                }
                String installed = (String) FmStorageManager.getItem(appContext, "femas_hot_update_version", "");
                // This is plain string equality, so any difference triggers an install, including
                // a lower version: installed "1.2" with server "1.1" installs "1.1".
                if (data.getVersion().equals(installed)) {
                    return;
                }
                String standbyPath = hotUpdateDir().getAbsolutePath();
                // Downloads into the same directory init reads, under "www". On success the app's
                // bundled "www" assets are copied in and the version is stored last, so if either
                // step throws, the next init downloads again.
                PackageUpdater.downloadAndInstall(data.getUrl(), data.getVersion(), standbyPath, "www", (isSuccess, msg) -> {
                    if (isSuccess) {
                        PackageUpdater.copyAssetDir(appContext, "www", standbyPath);
                        FmStorageManager.setItem(appContext, "femas_hot_update_version", data.getVersion());
                    }
                });
            }

            @Override
            public void onFailure(Call<FmHotUpdateResponse> call, Throwable throwable) {
            }
        });
    }

    /**
     * Keeps the business server's poster (chart library) version for the pages.
     */
    private void checkPosterUpdate() {
        BusinessApi api = createBusinessApi(appContext);
        if (api == null) {
            return;
        }
        FmFundRequest.enqueue(api.getPosterUpdateLibVersion(getBusinessModule()), new FmFundCallBack<FmCapResponse>() {
            @Override
            public void onSuccess(Call<FmCapResponse> call, FmCapResponse result) {
                // Stores the data as JSON only when errorCode is "0"; a failed or rejected answer
                // keeps the previously saved value.
                if ("0".equals(result.getErrorCode()) && result.getData() != null) {
                    FmStorageManager.save(appContext, "femas_poster_version", FmGsonUtil.toJson(result.getData()));
                }
            }

            @Override
            public void onFailure(Call<FmCapResponse> call, Throwable throwable) {
            }
        });
    }

    /**
     * With the SSL check on, a remote page's GET to one of the checked hosts is loaded here,
     * trusting only the certificates the business server gave; a host that fails the check
     * gets an error page. Other requests load as usual (null).
     */
    private WebResourceResponse interceptCheckedRequest(Context context, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String hostsJson = (String) FmStorageManager.getItem(context, "fmSslCheckHost", "");
        List<String> hosts = FmGsonUtil.fromJson(hostsJson, new TypeToken<List<String>>() {
        }.getType());
        // The host list is read from storage on every request and matched exactly. A null list, a
        // host not in it, or any method other than GET returns null, and the WebView loads the
        // request itself.
        if (hosts == null || !hosts.contains(uri.getHost()) || !"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        FmFundRequest.SSLFactory factory = FmFundRequest.loadSSLFactory(FmStorageManager.read(context, "fm_ssl_certificate_list"));
        // Without certificates to build the factory from, the request is also left to the WebView.
        if (factory == null) {
            return null;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(factory.sslContext.getSocketFactory(), factory.trustManager)
                .build();
        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (request.getRequestHeaders() != null) {
            // Copies the page's request headers; header() replaces a header of the same name
            // instead of adding a second one.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        try {
            Response response = client.newCall(builder.build()).execute();
            ResponseBody body = response.body();
            MediaType type = body == null ? null : body.contentType();
            // For example, "text/html; charset=ISO-8859-1" gives mime "text/html" and encoding
            // "ISO-8859-1". With no content type the answer is text/html in utf-8.
            String mimeType = type == null ? "text/html" : type.type() + "/" + type.subtype();
            String encoding = type == null || type.charset() == null ? "utf-8" : type.charset().name();
            // WebResourceResponse rejects an empty reason phrase, so a blank message, as with
            // HTTP/2, becomes "OK".
            String reason = FmStringUtil.isNullOrEmpty(response.message()) ? "OK" : response.message();
            return new WebResourceResponse(mimeType, encoding, response.code(), reason, null,
                    body == null ? new ByteArrayInputStream(new byte[0]) : body.byteStream());
        } catch (IOException e) {
            // Any IOException, including a failed TLS handshake against the stored certificates,
            // becomes a 502 text page carrying the exception's message.
            return new WebResourceResponse("text/plain", "utf-8", 502, "SSL certificate check failed", null,
                    new ByteArrayInputStream(("SSL certificate check failed: " + e.getMessage()).getBytes()));
        }
    }
}
