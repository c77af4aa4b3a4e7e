package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;

/**
 * The view of the app's own H5 pages: a WebView that loads relative page uris from the bundled
 * pages (assets www/), with the JS object window.HybridX, and the page's lifecycle sent to the
 * page as window events.
 */
public class HybridView extends FrameLayout implements Bridge.BridgeCallback {

    public static final String TAG = "HybridView";

    static final String PAGE_ROOT = "file:///android_asset/www/";

    /**
     * What the page asks of the activity that hosts it.
     */
    public interface Listener {
        void onPageBack();

        void onPageEvent(String name, String data);

        void onPageSetFullScreen(boolean fullScreen);

        void onProgressChanged(int progress);

        void onTopBarHide(boolean animated);

        void onTopBarShow(boolean animated);

        void onTopBarMenuInvalidate();

        void onTopBarSetBackgroundColor(String color);

        void onTopBarSetForegroundStyle(String style);

        void onTopBarSetTitle(String title, String subTitle);

        void onTopBarSetTitleOptions(JSONArray options, int selectedIndex);

        void onTopBarSetTitleTabs(JSONArray tabs, int selectedIndex);
    }

    private final HxWebView webView;
    private final Bridge bridge;
    private Listener listener;
    private String pageUri;
    private String pageParams;
    /** The uri the WebView was last given, so that load() after preload() does not load twice. */
    private String loadedUri;
    private boolean preloaded;
    private boolean pageRefreshEnabled;
    private boolean pageLoadMoreEnabled;
    /** Holds the WebView once the page asks for pull to refresh or load more. */
    private SmartRefreshLayout refreshLayout;
    /** The spinner of the widget module's showLoading. */
    private ProgressBar loading;
    private int requestCode;
    private int level;
    private boolean cacheStorage;
    private Uri outputUri;
    /** The activity that hosts the page: media results are read and shown in it. */
    private Activity host;
    /**
     * Hands a media task's JSON list to the page as "native-page-result" under the request code
     * the page gave. Kept in a field, since the tasks hold their callback weakly.
     */
    private final MediaTaskCallback mediaReply = new MediaTaskCallback() {
        @Override
        public void onResult(int requestId, boolean success, String msg, String result) {
            fireEvent("native-page-result", "requestCode", String.valueOf(requestCode),
                    "resultCode", String.valueOf(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED),
                    "data", JSONObject.quote(result));
        }

        @Override
        public void onProgress(long current, long total) {
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public HybridView(Context context) {
        super(context);
        webView = new HxWebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUserAgentString(settings.getUserAgentString() + " HybridX/Android");
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (listener != null) {
                    listener.onProgressChanged(newProgress);
                }
            }
        });
        bridge = new Bridge(context instanceof Activity ? (Activity) context : null, webView, this);
        webView.addJavascriptInterface(bridge, "HybridX");
    }

    /**
     * A relative uri names a bundled page; one with a scheme (http, https, file…) is loaded as it is.
     */
    static String resolve(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        if (uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            return uri;
        }
        return PAGE_ROOT + (uri.startsWith("/") ? uri.substring(1) : uri);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setPageUri(String uri) {
        this.pageUri = uri;
    }

    public void setPageHost(Activity activity) {
        this.host = activity;
        bridge.setActivity(activity);
    }

    public void setPageParams(String params) {
        this.pageParams = params;
    }

    public void setPageBackgroundColor(int color) {
        // 0 is no colour set.
        if (color != 0) {
            setBackgroundColor(color);
            webView.setBackgroundColor(color);
        }
    }

    public void setPageRefreshEnabled(boolean enabled) {
        this.pageRefreshEnabled = enabled;
        if (enabled || refreshLayout != null) {
            refreshLayout().setEnableRefresh(enabled);
        }
    }

    public void setPageLoadMoreEnabled(boolean enabled) {
        this.pageLoadMoreEnabled = enabled;
        if (enabled || refreshLayout != null) {
            refreshLayout().setEnableLoadMore(enabled);
        }
    }

    /**
     * Moves the WebView into a refresh layout, whose pulls reach the page as window events
     * "native-page-refresh" and "native-page-loadmore".
     */
    private SmartRefreshLayout refreshLayout() {
        if (refreshLayout == null) {
            refreshLayout = new SmartRefreshLayout(getContext());
            refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
            refreshLayout.setRefreshFooter(new ClassicsFooter(getContext()));
            refreshLayout.setEnableRefresh(pageRefreshEnabled);
            refreshLayout.setEnableLoadMore(pageLoadMoreEnabled);
            refreshLayout.setEnableAutoLoadMore(false);
            refreshLayout.setOnRefreshListener(layout -> fireEvent("native-page-refresh"));
            refreshLayout.setOnLoadMoreListener(layout -> fireEvent("native-page-loadmore"));
            removeView(webView);
            refreshLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addView(refreshLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return refreshLayout;
    }

    public void setPageZoomDisabled(boolean disabled) {
        webView.getSettings().setSupportZoom(!disabled);
        webView.getSettings().setBuiltInZoomControls(!disabled);
    }

    public void setPageScrollBarVisibility(String visibility) {
        boolean visible = !"hidden".equalsIgnoreCase(visibility);
        webView.setVerticalScrollBarEnabled(visible);
        webView.setHorizontalScrollBarEnabled(visible);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts loading the page before an activity hosts the view.
     */
    public void preload() {
        load();
        preloaded = true;
    }

    /**
     * Adds a JS object of the host. A preloaded page was loaded before it existed, and reloads to
     * see it.
     */
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
        if (preloaded) {
            preloaded = false;
            webView.reload();
        }
    }

    public void load() {
        String url = UpdateHelper.pageUrl(getContext(), resolve(pageUri));
        if (url == null || url.equals(loadedUri)) {
            return;
        }
        loadedUri = url;
        webView.loadUrl(url);
    }

    /**
     * Sends window event "native-page-NAME" (the way NetworkManager sends its events), with the
     * given fields set on the event; each value is a JS expression.
     */
    void fireEvent(String name, String... fields) {
        StringBuilder js = new StringBuilder("javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('")
                .append(name).append("',true,true);");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            js.append("e.").append(fields[i]).append('=').append(fields[i + 1]).append(';');
        }
        js.append("return window.dispatchEvent(e);})()");
        webView.evaluateJavascript(js.toString(), null);
    }

    public void pageActive() {
        fireEvent("native-page-active");
    }

    public void pageInactive() {
        fireEvent("native-page-inactive");
    }

    public void pageStop() {
        fireEvent("native-page-stop");
    }

    public void pageClose() {
        fireEvent("native-page-close");
    }

    public void pageDestroy() {
        fireEvent("native-page-destroy");
        bridge.release();
        listener = null;
        webView.destroy();
    }

    /**
     * The page hears a cancelable "native-page-back"; when it does not cancel it, the WebView
     * goes back in its history, and with none left the host does its own back (onPageBack).
     */
    public void pageBackPress() {
        String js = "javascript:(function(){var e=document.createEvent('HTMLEvents');"
                + "e.initEvent('native-page-back',true,true);return window.dispatchEvent(e);})()";
        webView.evaluateJavascript(js, value -> {
            if ("false".equals(value)) {
                return;
            }
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (listener != null) {
                listener.onPageBack();
            }
        });
    }

    public void pageOrientationChange(int orientation) {
        fireEvent("native-page-orientationchange", "orientation", String.valueOf(orientation));
    }

    /**
     * Hands an activity result to the page: "result" is what the opened page passed to
     * page.closeWithResult; a file pick (FMFilePlugin 1002) gives its uri, or a JSON array of uris.
     */
    public void pageResult(int requestCode, int resultCode, Intent data) {
        if (mediaResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 2009) { // device credential asked by the security module
            BridgeHandler security = bridge.getModule("security");
            if (security instanceof SecurityPlugin) {
                ((SecurityPlugin) security).invokeCallback(resultCode == Activity.RESULT_OK);
            }
            return;
        }
        String result = data == null ? null : data.getStringExtra("result");
        ClipData clip = data == null ? null : data.getClipData();
        if (result == null && clip != null) { // files picked with multi
            JSONArray uris = new JSONArray();
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.put(String.valueOf(clip.getItemAt(i).getUri()));
            }
            result = uris.toString();
        } else if (result == null && data != null) {
            result = data.getDataString();
        }
        fireEvent("native-page-result", "requestCode", String.valueOf(requestCode),
                "resultCode", String.valueOf(resultCode), "data", JSONObject.quote(result));
    }

    /**
     * Results of PageManager's capture (2001 image, 2002 image to crop, 2003 video), of the crop of
     * a captured image (2005) and of its pick (2007 images, 2008 videos), read with what
     * PageManager stored: level, cache storage and the camera's output uri.
     */
    private boolean mediaResult(int code, int resultCode, Intent data) {
        if (host == null || code < 2001 || code > 2008 || code == 2004 || code == 2006) {
            return false;
        }
        boolean capture = code <= 2003;
        if (resultCode != Activity.RESULT_OK || (capture && outputUri == null)) {
            if (capture) {
                FileUtil.deleteUri(host, outputUri);
            }
            mediaReply.onResult(code, false, "", "");
            return true;
        }
        // A camera file in the public folders is announced to the media scanner; a cache file is not.
        if (capture && !cacheStorage) {
            host.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
        }
        if (code == 2001) {
            new ImageOptimizeTask(host, mediaReply, level, code).execute(outputUri);
        } else if (code == 2002) {
            CropImage.activity(outputUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setRequestedSize(400, 400)
                    .start(host, 2005);
        } else if (code == 2003) {
            new MediaInfoTask(host, mediaReply, code).execute(outputUri);
        } else if (code == 2005) {
            new ImageOptimizeTask(host, mediaReply, level, code).execute(CropImage.getActivityResult(data).getUri());
        } else {
            ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra("selected-media-uris");
            if (uris == null) {
                mediaReply.onResult(code, false, "", "");
            } else if (code == 2007) {
                new ImageOptimizeTask(host, mediaReply, level, code).execute(uris.toArray(new Uri[0]));
            } else {
                new MediaInfoTask(host, mediaReply, code).execute(uris.toArray(new Uri[0]));
            }
        }
        return true;
    }

    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        JSONArray granted = new JSONArray();
        for (int result : grantResults) {
            granted.put(result);
        }
        fireEvent("native-page-permissionsresult", "requestCode", String.valueOf(requestCode),
                "permissions", new JSONArray(java.util.Arrays.asList(permissions)).toString(),
                "grantResults", granted.toString());
    }

    public void topBarOptionSelectChange(int index) {
        fireEvent("native-topbar-optionselectchange", "index", String.valueOf(index));
    }

    public void topBarTabSelectChange(int index) {
        fireEvent("native-topbar-tabselectchange", "index", String.valueOf(index));
    }

    public void topBarMenuItemSelect(int id) {
        fireEvent("native-topbar-menuitemselect", "id", String.valueOf(id));
    }

    public void topBarMenuPrepare(Menu menu) {
        BridgeHandler topBar = bridge.getModule("topbar");
        if (topBar instanceof TopBarManager) {
            ((TopBarManager) topBar).buildMenu(menu);
        }
    }

    // Bridge.BridgeCallback: what the modules ask of this page.

    @Override
    public String getParams() {
        return pageParams;
    }

    @Override
    public void onPageSetFullScreen(boolean fullScreen) {
        if (listener != null) {
            listener.onPageSetFullScreen(fullScreen);
        }
    }

    @Override
    public void onStartRefresh() {
        if (refreshLayout != null) {
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void onStopRefresh() {
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    public void onStartLoadMore() {
        if (refreshLayout != null) {
            refreshLayout.autoLoadMore();
        }
    }

    @Override
    public void onStopLoadMore() {
        if (refreshLayout != null) {
            refreshLayout.finishLoadMore();
        }
    }

    @Override
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void setCacheStorage(boolean cacheStorage) {
        this.cacheStorage = cacheStorage;
    }

    @Override
    public void setOutputUri(Uri uri) {
        this.outputUri = uri;
    }

    @Override
    public void onPageEvent(String name, String data) {
        if (listener != null) {
            listener.onPageEvent(name, data);
        }
    }

    @Override
    public void onTopBarShow(boolean animated) {
        if (listener != null) {
            listener.onTopBarShow(animated);
        }
    }

    @Override
    public void onTopBarHide(boolean animated) {
        if (listener != null) {
            listener.onTopBarHide(animated);
        }
    }

    @Override
    public void onTopBarSetTitle(String title, String subTitle) {
        if (listener != null) {
            listener.onTopBarSetTitle(title, subTitle);
        }
    }

    @Override
    public void onTopBarSetTitleTabs(JSONArray tabs, int index) {
        if (listener != null) {
            listener.onTopBarSetTitleTabs(tabs, index);
        }
    }

    @Override
    public void onTopBarSetTitleOptions(JSONArray options, int index) {
        if (listener != null) {
            listener.onTopBarSetTitleOptions(options, index);
        }
    }

    @Override
    public void onTopBarSetBackgroundColor(String color) {
        if (listener != null) {
            listener.onTopBarSetBackgroundColor(color);
        }
    }

    @Override
    public void onTopBarSetForegroundStyle(String style) {
        if (listener != null) {
            listener.onTopBarSetForegroundStyle(style);
        }
    }

    @Override
    public void onMenuItemsChanged() {
        if (listener != null) {
            listener.onTopBarMenuInvalidate();
        }
    }

    /**
     * The widget module's showLoading: a spinner over the page that does not block it (its modal
     * loading is a dialog of its own).
     */
    @Override
    public void onShowLoading() {
        if (loading == null) {
            loading = new ProgressBar(getContext());
            addView(loading, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loading.bringToFront();
        loading.setVisibility(VISIBLE);
    }

    @Override
    public void onHideLoading() {
        if (loading != null) {
            loading.setVisibility(GONE);
        }
    }
}
