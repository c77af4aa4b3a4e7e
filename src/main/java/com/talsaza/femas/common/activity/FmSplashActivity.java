/*
 * Runs the app's startup screen: about 1.5 seconds after the first resume it checks whether the
 * policy was accepted, and can warn once about a rooted or emulated device. It then starts
 * background requests for the SSL certificate list, the advertisement and the market link config.
 * Next it either hands off to a deep-linked page, the user guide or the cached splash ad with a
 * countdown, and then opens the hybrid main page. initLatch is shared by these steps: the
 * certificate handling and the market link callback count it down, and launchMainPage waits on it
 * for at most 3 seconds. Subclasses adjust the flow through the overridable boolean hooks and
 * onAdImageClick.
 */
package com.talsaza.femas.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.talsaza.femas.common.api.BusinessApi;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmAD;
import com.talsaza.femas.common.bean.FmAppVersionInfo;
import com.talsaza.femas.common.bean.FmCertificateData;
import com.talsaza.femas.common.bean.LinkConfig;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.interfaces.IFemasInitListener;
import com.talsaza.femas.common.interfaces.IFmPolicyRuleListener;
import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.net.HeaderInterceptor;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;
import com.talsaza.femas.common.view.dialog.FmConfirmDialog;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.syvarel.hybridx.HybridX;

import retrofit2.Call;

import resource.Layouts;
import app.resource.PackageUpdater;
import resource.ViewIds;

/**
 * Description: 启动页基类
 */
public abstract class FmSplashActivity extends FmBaseActivity implements IFemasInitListener, IFmPolicyRuleListener {

    private static final String LOG_TAG = FmSplashActivity.class.getSimpleName();

    /**
     * Request code for pages opened from the splash; onActivityResult finishes the splash when
     * either the request code or the result code equals this value.
     */
    protected static final int REQUEST_CODE_FROM_SPLASH = 2333;

    /**
     * The start sequence adds DELAY_MILLIS_LONG after onResume and then this value, so the policy
     * check runs about 1.5 seconds after the first resume.
     */
    protected static final long DELAY_MILLIS_SHORT = 500L;

    protected static final long DELAY_MILLIS_LONG = 1000L;
    /**
     * Starts with count 1 for the market link callback. continueStartup swaps in a count-2 latch
     * before any request is sent when SSL checking is on, so both countdowns land on the new
     * latch.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * Created in onCreate on the main looper; it stays null when onCreate returns early, which is
     * harmless because mStartPending is then false and onResume posts nothing.
     */
    protected Handler mHandler;

    /**
     * Compared with the stored "femas_app_version" to decide whether this is a new version.
     */
    protected String mCurAppVersionName;

    /**
     * Filled only by onMarketUrlCallBack; if that has not arrived when launchMainPage runs, the IP
     * fields of the version info are left unset.
     */
    private LinkConfig linkConfig;

    private TextView messageView;

    private ViewGroup adContainer;
    private ImageView adImageView;

    private TextView countdownView;
    /**
     * Seconds still shown on the ad; loaded from "femasAdDuration" with 3 as the default.
     */
    private int countdownSeconds;

    /**
     * Set only when onCreate did not return early, and cleared by the first startAfterResume, so
     * the policy check starts once even if onResume runs several times.
     */
    private boolean mStartPending;

    /**
     * One tick per second after a first delay of 1.5 seconds. With a duration of 3 the view shows
     * 3, then 2 at 1.5 s, then 1 at 2.5 s, and the main page opens at 3.5 s.
     */
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownSeconds -= 1;
            // At zero the countdown stops rescheduling itself and opens the main page instead of
            // showing 0.
            if (countdownSeconds <= 0) {
                launchMainPage();
                return;
            }
            countdownView.setText(countdownSeconds + "");
            mHandler.postDelayed(this, DELAY_MILLIS_LONG);
        }
    };

    /**
     * 附取得启动页广告
     *
     * @param call 响应参数调用（null：业务服务器的广告）
     */
    protected void onADDownLoad(Call<FmAD> call) {
        // A call passed in is used unchanged; with null, the business server's advertisement
        // request for the current business module is built here.
        BusinessApi api = call == null ? FemasBaseApi.getInstance().createBusinessApi(this) : null;
        if (api != null) {
            call = api.getAllAdvertisement(FemasBaseApi.getInstance().getBusinessModule(this));
        }
        FmFundRequest.enqueue(call, new FmFundCallBack<FmAD>() {

            @Override
            public void onSuccess(Call<FmAD> call, FmAD response) {
                // Only the first advertisement is used; a null or empty list passes null on, which
                // removes the stored ad URL.
                List<FmAD.AdItem> data = response.getData();

                FmAD.AdItem adItem = null;
                if (data != null && !data.isEmpty()) {
                    adItem = data.get(0);
                }
                parseADResp(adItem);
            }

            @Override
            public void onFailure(Call<FmAD> call, Throwable t) {
                // A failed request only logs, so the previously stored ad stays in place for this
                // launch.
                t.printStackTrace();
            }
        });
    }

    /**
     * 附解析广告
     *
     * @param adItem 广告数据
     * @param <T>    ADItem
     */
    protected final <T extends FmAD.AdItem> void parseADResp(T adItem) {
        // Normalises the item, writes its picture URL, click info and duration to preferences, and
        // preloads the picture into Glide's disk cache for a later loadSplashAd.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (adItem != null) {
            String adId = adItem.getId();
            boolean isAdIdEmpty = FmStringUtil.isNullOrEmpty(adId);
            if (isAdIdEmpty) {
                // The id falls back to the event id, so an item that carries only an event id
                // still gets one.
                adId = adItem.getEventId();
            }
            String adUrl = adItem.getPicUrl();
            boolean isAdUrlEmpty = FmStringUtil.isNullOrEmpty(adUrl);
            if (isAdUrlEmpty) {
                adUrl = adItem.getAdPic();
            }
            // Both field pairs end up holding the same value, so readers such as onAdClick, which
            // reads the event id, work whichever field the server filled.
            adItem.setId(adId);
            adItem.setEventId(adId);
            adItem.setPicUrl(adUrl);
            adItem.setAdPic(adUrl);
            // Without a picture URL nothing is stored, and control drops to the removal at the end
            // of the method.
            if (!FmStringUtil.isNullOrEmpty(adUrl)) {
                editor.putString("femasAdUrl", adUrl);
                boolean needJump = true;
                String isLink = adItem.getIsLink();
                if (!FmStringUtil.isNullOrEmpty(isLink)) {
                    // A missing isLink means the ad is clickable; only the value "0" turns the
                    // click off.
                    needJump = !"0".equals(isLink);
                }
                if (needJump) {
                    String link = adItem.getLink();
                    if (FmStringUtil.isNotEmpty(link)) {
                        // Appends the id as a query, e.g. link "ad.html" with id "42" becomes
                        // "ad.html?id=42"; a link that already has a '?' is left unchanged.
                        if (FmStringUtil.isNotEmpty(adId) && !link.contains("?")) {
                            link += "?id=" + adId;
                        }
                        adItem.setLink(link);
                    }
                    // The whole normalised item is saved as JSON; onAdClick reads it back to route
                    // the click.
                    editor.putString("femasAdInfo", FmGsonUtil.toJson(adItem));
                } else {
                    // Without this entry onAdClick finds no item and ignores taps.
                    editor.remove("femasAdInfo");
                }
                int duration = adItem.getDuration();
                if (duration > 0) {
                    editor.putInt("femasAdDuration", duration);
                } else {
                    // A missing or non-positive duration removes the key, so startCountdown falls
                    // back to 3 seconds.
                    editor.remove("femasAdDuration");
                }
                editor.apply();
                // Glide refuses to start a load for a destroyed activity, so the preload is
                // skipped once the splash is going away.
                if (!this.isDestroyed() && !this.isFinishing()) {
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(3, TimeUnit.SECONDS)
                            .readTimeout(3, TimeUnit.SECONDS)
                            .writeTimeout(3, TimeUnit.SECONDS)
                            .build();
                    OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(client);
                    // Replacing the GlideUrl loader changes the shared Glide registry, so all
                    // later Glide URL loads in the app use this client with 3-second timeouts.
                    Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, factory);
                    // Preloading with the RESOURCE disk strategy caches the decoded image, so a
                    // later loadSplashAd for the same URL can be served from disk; both listeners
                    // return false and leave Glide's handling unchanged.
                    Glide.with(this)
                            .asBitmap()
                            .load(adUrl)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    Log.d(LOG_TAG, "onPreLoadFailed: ");
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    Log.d(LOG_TAG, "onResourceReady: ");
                                    return false;
                                }
                            })
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .timeout(3000)
                            .preload();
                }
                // Returning here keeps the URL just written from being removed below.
                return;
            }
        }
        // Reached for a null item or one without any picture URL; the stored ad URL is cleared so
        // the next splash shows no ad.
        editor.remove("femasAdUrl");
        editor.apply();
    }

    /**
     * 附查询广告
     */
    @SuppressWarnings("unchecked")
    private void loadSplashAd() {
        // Shows whatever URL is in preferences at this moment; with none stored, the main page
        // opens after one second.
        String adUrl = sharedPreferences.getString("femasAdUrl", "");
        if (FmStringUtil.isNullOrEmpty(adUrl)) {
            mHandler.postDelayed(this::launchMainPage, DELAY_MILLIS_LONG);
            return;
        }
        // No load and no launch once the activity is finishing or destroyed.
        if (this.isDestroyed() || this.isFinishing()) {
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();
        OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(client);
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, factory);
        Glide.with(this)
                .asBitmap()
                .load(adUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        Log.d(LOG_TAG, "onLoadFailed: ");
                        // A failed load opens the main page after 0.5 s; returning true keeps
                        // Glide from also reporting the failure to adImageTarget.
                        mHandler.postDelayed(this::retryLaunch, DELAY_MILLIS_SHORT);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide deliver the bitmap to adImageTarget.
                        return false;
                    }

                    // Declared inside the listener because this::retryLaunch in the anonymous
                    // class refers to the listener, not the activity.
                    private void retryLaunch() {
                        launchMainPage();
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .timeout(3000)
                .into(adImageTarget);
    }

    /**
     * On success it shows the bitmap, reveals the ad container and starts the countdown, so the
     * countdown runs only when an ad image is actually displayed.
     */
    private final CustomTarget<Bitmap> adImageTarget = new CustomTarget<Bitmap>() {
        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            adImageView.setImageBitmap(resource);
            adContainer.setVisibility(View.VISIBLE);
            startCountdown();
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
        }
    };

    @SuppressWarnings("unchecked")
    private void startCountdown() {
        // Removing pending ticks first keeps a second call from running two countdowns at once.
        mHandler.removeCallbacks(countdownRunnable);
        countdownSeconds = sharedPreferences.getInt("femasAdDuration", 3);
        countdownView.setText(countdownSeconds + "");
        // The first tick comes after 1.5 seconds, so the first number stays on screen longer than
        // the others.
        mHandler.postDelayed(countdownRunnable, DELAY_MILLIS_LONG + DELAY_MILLIS_SHORT);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the navigation bar in sticky immersive mode
        Window window = getWindow();
        int visibilityFlag = window.getDecorView().getSystemUiVisibility();
        // OR-ing into the current flags keeps any visibility flags that were already set.
        visibilityFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.getDecorView().setSystemUiVisibility(visibilityFlag);

        // The window image is made visible only when this hook returns true.
        if (isShowWindowImage()) {
            ImageView ivWindow = findViewById(ViewIds.windowImage);
            ivWindow.setVisibility(View.VISIBLE);
        }
        // When the splash should close, a deep-linked page may still be opened, and the splash
        // then stays to get its result. Either way onCreate returns before the views and handler
        // are set up and before mStartPending is set.
        boolean shouldFinishActivity = shouldFinishActivity();
        if (shouldFinishActivity) {
            if (!isStartActivityFromSplash()) {
                finish();
            }
            return;
        }
        messageView = findViewById(ViewIds.message);
        adContainer = findViewById(ViewIds.adContainer);
        adImageView = findViewById(ViewIds.adImage);
        countdownView = findViewById(ViewIds.adCountdown);
        mHandler = new Handler(Looper.getMainLooper());
        mCurAppVersionName = FmSystemInfoUtil.getVersionName(this);
        // Marks the start sequence to run from onResume.
        mStartPending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStartPending) {
            // Several resumes may post several runs; only the first does anything because
            // startAfterResume clears the flag.
            mHandler.postDelayed(this::startAfterResume, DELAY_MILLIS_LONG);
        }
    }

    private void startAfterResume() {
        if (!mStartPending) {
            return;
        }
        mStartPending = false;
        // The extra 0.5 s delay makes the policy check run about 1.5 seconds after the first
        // resume.
        mHandler.postDelayed(this::checkPolicyDelayed, DELAY_MILLIS_SHORT);
    }

    @Override
    protected final boolean isFullScreen() {
        return true;
    }

    @Override
    protected final boolean isKeepScreenOn() {
        return true;
    }

    /**
     * 附是否是新版本
     *
     * @return true：是，false：否
     */
    protected final boolean isNewVersionName() {
        // An empty default means a first install also counts as a new version; launchMainPage
        // stores the current name afterwards.
        String oldAppVersionName = sharedPreferences.getString("femas_app_version", "");
        return !oldAppVersionName.equals(mCurAppVersionName);
    }

    /**
     * 是否需要检查根
     *
     * @return true：是，false：否
     */
    protected boolean isCheckDeviceRooted() {
        // Off by default; a subclass returning true enables the root/emulator warning in
        // onPolicyRuleCallBack.
        return false;
    }

    /**
     * 附新版本选择项
     */
    protected void doNewVersionOption() {

    }

    /**
     * 是否需要展示新手引导
     *
     * @return true：是，false:否
     */
    protected boolean isNeedLaunchUserGuidePage() {
        // Defaults to the new-version check, but continueStartup passes no images, so without an
        // override this only delays the main page by 0.5 s.
        return isNewVersionName();
    }

    /**
     * 是否启动原生界面
     *
     * @return true：是，false：否
     */
    protected boolean isStartActivityFromSplash() {
        // Handles deep links held in mPageUri. For an "openAccount" link without mPageParams, the
        // broker id is taken from the second '&' segment, e.g. "openAccount&B01" gives
        // {"brokerId":"B01"}. It falls back to the intent's query parameters otherwise. Returns
        // true only when a page was started.
        if (FmStringUtil.isNotEmpty(mPageUri) && mPageUri.startsWith("openAccount")) {
            String[] array = mPageUri.split("&");
            String params = mPageParams;
            if (FmStringUtil.isNullOrEmpty(params)) {
                if (array.length > 1) {
                    String brokerId = array[1];
                    params = "{\"brokerId\":\"" + brokerId + "\"}";
                } else {
                    // Used only when mPageUri has no '&' segment; without intent data, params stay
                    // null.
                    Uri uri = getIntent().getData();
                    if (uri != null) {
                        String brokerId = uri.getQueryParameter("brokerId");
                        String channel = uri.getQueryParameter("channel");
                        String mobileUser = uri.getQueryParameter("mobileUser");
                        String phone = uri.getQueryParameter("phone");
                        if (FmStringUtil.isNullOrEmpty(brokerId)) {
                            // 使用正则表达式检查并解析URL
                            String uriStr = uri.getQuery(); // 获取查询字符串
                            if (uriStr != null) {
                                // Fallback when the query has no brokerId parameter, e.g. the
                                // query "openAccount&X1&channel=a" yields brokerId "X1".
                                String regex = "openAccount" + "&([^&]+)";

                                Pattern pattern = Pattern.compile(regex);
                                Matcher matcher = pattern.matcher(uriStr);

                                if (matcher.find()) {
                                    brokerId = matcher.group(1);
                                }
                            }
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("brokerId", brokerId);
                        map.put("channel", channel);
                        map.put("mobileUser", mobileUser);
                        map.put("phone", phone);
                        params = FmGsonUtil.toJson(map);
                    }
                }
            }
            try {
                // An implicit action whose category is the package name; if nothing resolves, the
                // start throws, the exception is logged, and the method goes on to the openPage
                // check.
                Intent intent = new Intent("com.talsaza.femas.open.action.OPEN_ACTIVITY");
                intent.addCategory(this.getPackageName());
                intent.putExtra("params", params);
                startActivityForResult(intent, REQUEST_CODE_FROM_SPLASH);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only an "openPage" link whose page parameter is "openAccountDesc" is handled; it opens
        // the bundled hybrid page with the top bar hidden.
        if (FmStringUtil.isNotEmpty(mPageUri) && mPageUri.startsWith("openPage")) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String page = uri.getQueryParameter("page");
                if ("openAccountDesc".equals(page)) {
                    String brokerId = uri.getQueryParameter("brokerId");
                    String channel = uri.getQueryParameter("channel");
                    String mobileUser = uri.getQueryParameter("mobileUser");
                    String phone = uri.getQueryParameter("phone");
                    Map<String, String> map = new HashMap<>();
                    map.put("brokerId", brokerId);
                    map.put("channel", channel);
                    map.put("mobileUser", mobileUser);
                    map.put("phone", phone);
                    String params = FmGsonUtil.toJson(map);
                    Map<String, String> options = new HashMap<>();
                    options.put("topBarVisibility", "hidden");
                    String optionsString = FmGsonUtil.toJson(options);
                    try {
                        Intent intent = new Intent(this, FmHybridActivity.class);
                        intent.addCategory(this.getPackageName());
                        intent.putExtra("uri", "openAccountDesc.html");
                        intent.putExtra("params", params);
                        intent.putExtra("options", optionsString);
                        startActivityForResult(intent, REQUEST_CODE_FROM_SPLASH);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // No deep link matched or starting its page failed, so the normal startup continues.
        return false;
    }

    /**
     * 附是否需要校验SSL证书
     *
     * @return true：是，false：否
     */
    protected boolean isCheckSSLCertificate() {
        // Off by default; when a subclass enables it, continueStartup raises the latch count to 2
        // and fetches certificates.
        return false;
    }

    /**
     * 附SSL证书查询
     *
     * @param httpUrl 主机URL
     * @param appId   业务模块
     */
    protected void querySSLCertificate(String httpUrl, String appId) {
        // The request carries the app's version code and APK channel as headers.
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("user-app-version-num", String.valueOf(FmSystemInfoUtil.getVersionCode(this)));
        headerMap.put("user-apk-channel", FmSystemInfoUtil.getApkChannel(this));
        HeaderInterceptor interceptor = new HeaderInterceptor(headerMap);
        // Null or empty arguments fall back to the default business host and module.
        if (FmStringUtil.isNullOrEmpty(httpUrl)) {
            httpUrl = FemasBaseApi.getInstance().getBusinessHost();
        }
        if (FmStringUtil.isNullOrEmpty(appId)) {
            appId = FemasBaseApi.getInstance().getBusinessModule();
        }
        BusinessApi api = FmFundRequest.createApi(httpUrl, BusinessApi.class, interceptor);
        // Each early return counts the latch down, so launchMainPage does not wait the full 3
        // seconds for the certificate step.
        if (api == null) {
            initLatch.countDown();
            return;
        }
        if (FmStringUtil.isNullOrEmpty(appId)) {
            initLatch.countDown();
            return;
        }
        int certificateVersion = (int) FmStorageManager.getItem(this, "use-native-http-version", -1);
        String certificateList = FmStorageManager.read(this, "fm_ssl_certificate_list");
        String sslCheckHost = (String) FmStorageManager.getItem(this, "fmSslCheckHost", "");
        if (FmStringUtil.isNullOrEmpty(certificateList) || FmStringUtil.isNullOrEmpty(sslCheckHost)) {
            // Without a stored list or host list the request sends -1, the same value as when no
            // version was ever stored.
            certificateVersion = -1;
        }
        Call<FmCertificateData> call = api.getSSLCertificate(appId, certificateVersion);
        FmFundRequest.enqueue(call, new FmFundCallBack<FmCertificateData>() {
            @Override
            public void onSuccess(Call<FmCertificateData> call, FmCertificateData response) {
                applySSLCertificate(response);
            }

            @Override
            public void onFailure(Call<FmCertificateData> call, Throwable t) {
                // A failed request falls back to a response bundled in assets. If that does not
                // parse, the latch is not counted down here and launchMainPage waits out its
                // 3-second limit.
                String certificateData = PackageUpdater.readAssetText(FmSplashActivity.this, "fm_ssl_certificate_response.txt");
                FmCertificateData response = FmGsonUtil.fromJson(certificateData, FmCertificateData.class);
                if (response != null) {
                    applySSLCertificate(response);
                }
            }
        });
    }

    /**
     * 附使用SSL证书
     *
     * @param response 返回数据
     */
    private void applySSLCertificate(FmCertificateData response) {
        // Only errorCode "0" with active SSL data enables checking and saves the certificates;
        // every path still counts the latch down at the end.
        String errCode = response.getErrorCode();
        if ("0".equals(errCode)) {
            FmCertificateData.Data data = response.getData();
            if (data != null) {
                if (data.isSSLActive()) {
                    HybridX.sharedInstance().enableSSLCertificateCheck(true);
                    FmCertificateData.Certificate certificate = data.getCertificate();
                    if (certificate != null) {
                        FmStorageManager.setItem(this, "use-native-http-version", certificate.getVersion());
                        List<FmCertificateData.Domain> domainList = certificate.getDomains();
                        StringBuilder saveText = new StringBuilder();
                        List<String> sslCheckHosts = new ArrayList<>();
                        // Each domain adds its certificate plus a newline, and its host to a JSON
                        // array; two domains give "certA\ncertB\n" and ["a","b"].
                        for (FmCertificateData.Domain domain : domainList) {
                            saveText.append(domain.getCertificate());
                            saveText.append("\n");
                            sslCheckHosts.add(domain.getDomain());
                        }
                        FmStorageManager.save(this, "fm_ssl_certificate_list", saveText.toString());
                        FmStorageManager.setItem(this, "fmSslCheckHost", FmGsonUtil.toJson(sslCheckHosts));
                    }
                }
            }
        }
        initLatch.countDown();
    }

    @Override
    public void onMarketUrlCallBack(LinkConfig linkConfig) {
        // Stores the link config for launchMainPage and releases its share of the latch.
        this.linkConfig = linkConfig;
        initLatch.countDown();
    }

    /**
     * 附启动H5主页
     *
     * @param uri           H5主页URI
     * @param versionInfo   版本信息
     * @param launchOptions 启动选项
     */
    protected void launchHybridH5MainPage(String uri,
                                          FmAppVersionInfo.Builder versionInfo,
                                          Map launchOptions) {
        // Serialises the options map to JSON and forwards it to the string overload.
        launchHybridH5MainPage(uri, versionInfo, FmGsonUtil.toJson(launchOptions));
    }

    /**
     * 附启动H5主页
     *
     * @param uri                   H5主页URI
     * @param versionInfoBuilder    版本信息生成器
     * @param launchOptionsTemplate 启动选项模版
     */
    protected void launchHybridH5MainPage(String uri,
                                          FmAppVersionInfo.Builder versionInfoBuilder,
                                          String launchOptionsTemplate) {
        // Builds the version info and passes its JSON as the page's launch data.
        String data = FmGsonUtil.toJson(versionInfoBuilder.build());
        launchHybridH5MainPage(uri, data, launchOptionsTemplate);
    }

    /**
     * 附启动H5主页
     *
     * @param uri           H5主页URI
     * @param launchData    H5主页传递数据
     * @param launchOptions 启动选项
     */
    protected void launchHybridH5MainPage(String uri,
                                          String launchData,
                                          String launchOptions) {
        // The same JSON is saved under two keys before the page starts.
        FmStorageManager.save(this, "femas_version_info", launchData);
        FmStorageManager.save(this, "talsaza_version_info", launchData);
        Intent intent = new Intent(this, FmHybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", launchData);
        intent.putExtra("options", launchOptions);
        // Flags the hybrid page as the main page.
        intent.putExtra("$IS_FEMAS_MAIN_PAGE", true);
        // setFlags replaces all earlier flags; CLEAR_TASK takes effect only with NEW_TASK. CLEAR_TOP
        // is added only for index.html URIs.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            // CLEAR_TOP is added only for URIs that begin with index.html, on top of the new-task
            // and clear-task flags.
            if (uri.startsWith("index.html")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The splash is finished whether or not the start succeeded.
            finish();
        }
    }

    /**
     * 附启动主页
     */
    protected final void launchMainPage() {
        try {
            // Blocks the calling thread, which for every caller in this class is the main thread,
            // for at most 3 seconds. The await result is ignored, so a timeout continues the same
            // way as a completed latch.
            initLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The flag is read before the new name is stored, so isFirstInstall still reflects the
        // change; doNewVersionOption runs after the store.
        boolean isNewVersion = isNewVersionName();
        if (isNewVersion) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("femas_app_version", mCurAppVersionName);
            editor.apply();
            doNewVersionOption();
        }
        int versionCode = FmSystemInfoUtil.getVersionCode(this);
        FmAppVersionInfo.Builder builder = new FmAppVersionInfo.Builder("android")
                .currentVersion(mCurAppVersionName)
                .currentReleaseTime("")
                .currentVersionNum(versionCode)
                .isFirstInstall(isNewVersion)
                .appName(FmSystemInfoUtil.getAppName(this));
        // Only the first link item supplies the push, query, detail and warn addresses.
        if (linkConfig != null) {
            builder.ipConfig(linkConfig.getConfig_url());
            List<LinkConfig.LinkItem> linkList = linkConfig.getLink();
            if (linkList != null && !linkList.isEmpty()) {
                LinkConfig.LinkItem linkItem = linkList.get(0);
                String ipPush = linkItem.getIp_push();
                String ipQuery = linkItem.getIp_query();
                String ipDetail = linkItem.getIp_detail();
                String ipWarn = linkItem.getIp_warn();
                builder.ipPush(ipPush)
                        .ipQuery(ipQuery)
                        .ipDetail(ipDetail)
                        .ipWarn(ipWarn);
            }
        }
        if (FmStringUtil.isNullOrEmpty(mPageUri)) {
            mPageUri = "index.html";
        }

        // Routes without "html" are put under index.html: "/trade" becomes "index.html#/trade",
        // "#/trade" becomes "index.html#/trade", and "trade" becomes "index.html#/trade"; an empty
        // URI was already set to "index.html".
        if (!mPageUri.contains("html")) {
            mPageUri = (mPageUri.startsWith("/") ? "index.html#" : (mPageUri.startsWith("#/") ? "index.html" : "index.html#/")) + mPageUri;
        }
        if (mPageUri.contains("#")) {
            // The part after the first '#' becomes the index page name, e.g. "index.html#/trade"
            // gives "/trade"; any later '#' parts are dropped.
            String[] mPageUriSplit = mPageUri.split("#");
            if (mPageUriSplit.length > 1) {
                String indexPageName = mPageUriSplit[1];
                builder.indexPageName(indexPageName);
            }
        }

        Map<String, Object> options = new HashMap<>();
        options.put("isMainPage", true);
        options.put("topBarVisibility", "hidden");
        launchHybridH5MainPage(mPageUri, builder, options);
    }

    /**
     * 附启动新手引导页
     *
     * @param imageResIdList 引导页图片资源ID列表数据
     */
    protected void launchUserGuidePage(int[] imageResIdList) {
        // A null or empty list opens the main page after 0.5 s instead of the guide.
        if (imageResIdList == null || imageResIdList.length == 0) {
            mHandler.postDelayed(this::launchMainPage, DELAY_MILLIS_SHORT);
            return;
        }
        Intent intent = new Intent(FmSplashActivity.this, FmUserGuideActivity.class);
        intent.putExtra("image_res_ids", imageResIdList);
        try {
            // Request code 1 is not REQUEST_CODE_FROM_SPLASH, so returning from the guide leads
            // onActivityResult to open the main page unless the app is already running.
            startActivityForResult(intent, 1);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 附设置Message消息
     *
     * @param msg 消息字符串
     */
    private void setMessage(String msg) {
        messageView.setText(msg);
    }

    /**
     * 附消息更新视图
     *
     * @param msg 消息字符串
     */
    protected void updateMsgView(String msg) {
        // Posting to the UI thread lets callers on other threads update the message.
        runOnUiThread(() -> {
            setMessage(msg);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as returning from the guide or an ad page, goes on to either
        // finish or open the main page.
        if (requestCode == REQUEST_CODE_FROM_SPLASH || resultCode == REQUEST_CODE_FROM_SPLASH) {
            finish();
            return;
        }
        // If the app is already running, the splash just closes instead of opening another main
        // page.
        boolean isAppAlreadyRunning = FmSystemInfoUtil.isAppAlreadyRunning(this);
        if (isAppAlreadyRunning) {
            finish();
            return;
        }
        launchMainPage();
    }

    private void showRiskDialog(boolean isRooted) {
        // Only the confirm button is shown; the text is the root warning when isRooted is true,
        // and otherwise the emulator warning, since this dialog is reached only for a rooted or
        // emulated device.
        FmConfirmDialog.Builder builder =
                new FmConfirmDialog.Builder(this)
                        .setTitle("风险提示")
                        .setContent(
                                isRooted ? "当前设备运行环境可能存在root安全风险，请谨慎使用APP" : "当前设备运行环境可能是模拟器环境，请谨慎使用APP"
                        )
                        .setPositiveButton("确定", this::onRootDialogConfirm)
                        .setNegativeButtonVisibility(View.GONE);
        FmConfirmDialog dlg = builder.build();
        // Cancelling also continues startup but does not record the tip as read, so the dialog
        // appears again next launch.
        dlg.setOnCancelListener(dialog -> onRootDialogCancel(dialog));
        dlg.show();
    }

    /**
     * Confirming records that the tip was read and continues startup.
     */
    private void onRootDialogConfirm(DialogInterface dlg, int which) {
        dlg.dismiss();
        continueStartup();
        sharedPreferences.edit().putBoolean("isReadRootTips", true).apply();
    }

    private void onRootDialogCancel(DialogInterface dialog) {
        continueStartup();
    }

    private void continueStartup() {
        // Announces the accepted rules, drops "use-native-http", and turns SSL checking off;
        // applySSLCertificate turns it back on only when the server reports it active.
        FmBroadcastManager.send(this, FmApplication.ACTION_AGREE_APP_RULE, null);
        FmStorageManager.removeItem(this, "use-native-http");
        HybridX.sharedInstance().enableSSLCertificateCheck(false);

        boolean isCheckSSLCert = isCheckSSLCertificate();
        if (isCheckSSLCert) {
            // Replaced before any request is sent, so both the certificate step and the market
            // callback count down this latch.
            initLatch = new CountDownLatch(2);
            querySSLCertificate(null, null);
        }
        onADDownLoad(null);
        requestMarketUrl(null, null);
        // Background requests are already under way; when a deep-linked page was started, the
        // splash waits for its result instead of showing the guide or ad.
        boolean startActivityFromSplash = isStartActivityFromSplash();
        if (startActivityFromSplash) {
            return;
        }
        if (isNeedLaunchUserGuidePage()) {
            launchUserGuidePage(null);
        } else {
            loadSplashAd();
        }
    }

    /**
     * 附请求市场地址
     *
     * @param httpUrl  主机URL
     * @param listener 监听对象
     */
    protected void requestMarketUrl(String httpUrl, IFemasInitListener listener) {
        // Passes this activity along with the given listener to the shared API.
        FemasBaseApi.getInstance().requestMarketUrl(httpUrl, this, listener);
    }

    /**
     * 附展示政策弹窗
     */
    protected void showPolicyDialog() {
        // Shows the policy dialog with this activity as the listener for the user's choice.
        PolicyDialog.show(this, this);
    }

    @Override
    protected final int setContentView() {
        // Fixed splash layout for all subclasses.
        return Layouts.activitySplash;
    }

    /**
     * 是否显示窗信息
     *
     * @return true：是，false：否
     */
    protected boolean isShowWindowImage() {
        // Defaults to true, which makes the window image visible in onCreate.
        return true;
    }

    private void checkPolicyRule() {
        // An accepted policy skips the dialog and goes straight to the callback with true.
        boolean checkPolicyRule = isPolicyAccepted();
        if (checkPolicyRule) {
            onPolicyRuleCallBack(true);
        } else {
            showPolicyDialog();
        }
    }

    private void checkPolicyDelayed() {
        checkPolicyRule();
    }

    /**
     * 同意政策
     *
     * @return true：是，false：否
     */
    private boolean isPolicyAccepted() {
        // Whether acceptance is already recorded, as reported by PolicyDialog.
        return PolicyDialog.checkPolicyRule(this);
    }

    /**
     * 应该结束活动
     *
     * @return true：是，false：否
     */
    private boolean shouldFinishActivity() {
        boolean isPolicyAccepted = isPolicyAccepted();
        // Before acceptance the splash never closes early, so the policy dialog can always be
        // shown.
        if (!isPolicyAccepted) {
            return false;
        }
        Intent intent = null;
        boolean isShouldFinish = false;
        boolean isAppAlreadyRunning = FmSystemInfoUtil.isAppAlreadyRunning(this);
        if (isAppAlreadyRunning) {
            intent = getIntent();
            if (intent != null) {
                // A missing extra counts as true, so a plain launch while the app is running
                // closes the splash.
                isShouldFinish = intent.getBooleanExtra("is_splash_page", true);
            }
        }
        Log.d(LOG_TAG, "isShouldFinishActivity: " + isShouldFinish);
        return isShouldFinish;
    }

    /**
     * 政策规则回调
     *
     * @param isAccepted true：同意，false：不同意
     */
    @Override
    public void onPolicyRuleCallBack(boolean isAccepted) {
        // Declining closes the splash and ends the app.
        if (!isAccepted) {
            finish();
            FemasBaseApi.getInstance().killApp();
            return;
        }
        boolean isCheckDeviceRooted = isCheckDeviceRooted();
        if (!isCheckDeviceRooted) {
            continueStartup();
            return;
        }
        boolean isReadRootTips = sharedPreferences.getBoolean("isReadRootTips", false);
        boolean isRooted = FmSystemInfoUtil.isDeviceRooted();
        boolean isMonitor = FmSystemInfoUtil.isMonitor(this);
        // Continues when the tip was read before or the device is neither rooted nor an emulator;
        // only a first-time risky device sees the dialog.
        if (isReadRootTips || (!isRooted && !isMonitor)) {
            continueStartup();
            return;
        }
        // Posted to the UI thread because the thread calling this callback is not fixed here.
        runOnUiThread(() -> showRiskDialog(isRooted));
    }

    /**
     * 附广告点击图片
     *
     * @param result 结果字符串
     *
     * @return true：是，false：否
     */
    protected boolean onAdImageClick(String result) {
        // Default leaves the click unhandled so the JSON-based overload gets a chance.
        return false;
    }

    /**
     * 附广告点击图片
     *
     * @param result 结果字符串
     * @param item   项目
     *
     * @return true：是，false：否
     */
    protected boolean onAdImageClick(String result, JSONObject item) {
        String type = item.optString("type").toLowerCase();
        String params = item.optString("params", item.optString("param"));
        String options = item.optString("options", item.optString("option"));
        switch (type) {
            case "native":
                break;
            case "h5":
                FmPageManager.openH5ForResult(this, result, params, options, 2);
                return true;
            case "url":
                FmPageManager.openRemoteH5ForResult(this, result, params, options, 2);
                return true;
            default:
                if (FmStringUtil.isNullOrEmpty(result) || FmStringUtil.isNumeric(result)) {
                    return false;
                }
                if (result.startsWith("http") || result.startsWith("www.")) {
                    FmPageManager.openRemoteH5ForResult(this, result, params, options, 2);
                } else {
                    FmPageManager.openH5ForResult(this, result, params, options, 2);
                }
                return true;
        }
        return false;
    }

    public void onAdClick(View view) {
        // Ignores taps that arrive too quickly after the previous one.
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        // Uses the item saved by parseADResp; if clicking is off or nothing was saved, the tap is
        // ignored.
        String adInfo = sharedPreferences.getString("femasAdInfo", "");
        FmAD.AdItem adItem = FmGsonUtil.fromJson(adInfo, FmAD.AdItem.class);
        if (adItem == null) {
            return;
        }
        String result = adItem.getLink();
        String eventId = adItem.getEventId();
        boolean consumed = false;
        // The simple hook gets the link, or the event id when there is no link; the JSON overload
        // is tried only when a link exists.
        if (FmStringUtil.isNotEmpty(result)) {
            consumed = onAdImageClick(result);
        } else if (FmStringUtil.isNotEmpty(eventId)) {
            consumed = onAdImageClick(eventId);
        }
        if (!consumed && FmStringUtil.isNotEmpty(result)) {
            JSONObject item = FmGsonUtil.fromJson(adInfo);
            consumed = onAdImageClick(result, item);
        }
        // A handled click stops the countdown so the main page does not open while the ad page is
        // showing.
        if (consumed) {
            mHandler.removeCallbacks(countdownRunnable);
        }
    }

    public void onSkipClick(View view) {
        if (FmSystemInfoUtil.isFastOperate()) {
            return;
        }
        // Skipping stops the countdown and opens the main page at once, apart from the latch wait.
        mHandler.removeCallbacks(countdownRunnable);
        launchMainPage();
    }
}
