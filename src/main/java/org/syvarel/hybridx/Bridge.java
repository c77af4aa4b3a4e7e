/*
 * Receives window.HybridX calls from page JavaScript, each naming a module, an action and a JSON
 * argument string. Each call goes to a BridgeHandler that is built the first time its name is used
 * and then reused. postAsyncMessage returns nothing to the page, while postSyncMessage hands back
 * the module's string. Modules need the hosting activity: until setActivity supplies one, lookups
 * yield nothing and nothing is cached, and after release every call is dropped.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS object of the H5 pages HybridView hosts (window.HybridX). It sends each module call to
 * the same modules WebBridge lists, with the page's view as their callback.
 */
public class Bridge {

    /**
     * What the modules ask of the page that hosts them.
     */
    public interface BridgeCallback {
        /**
         * The parameter string the page was opened with.
         */
        String getParams();

        void onPageSetFullScreen(boolean fullScreen);

        void onStartRefresh();

        void onStopRefresh();

        void onStartLoadMore();

        void onStopLoadMore();

        /**
         * This and the next three store what a media request needs later; HybridView reads them
         * back when the camera or picker result arrives.
         */
        void setRequestCode(int requestCode);

        void setLevel(int level);

        void setCacheStorage(boolean cacheStorage);

        void setOutputUri(Uri uri);

        void onPageEvent(String name, String data);

        void onTopBarShow(boolean animated);

        void onTopBarHide(boolean animated);

        void onTopBarSetTitle(String title, String subTitle);

        void onTopBarSetTitleTabs(JSONArray tabs, int index);

        void onTopBarSetTitleOptions(JSONArray options, int index);

        void onTopBarSetBackgroundColor(String color);

        void onTopBarSetForegroundStyle(String style);

        void onMenuItemsChanged();

        void onShowLoading();

        void onHideLoading();
    }

    private static final String TAG = "Bridge";
    /**
     * Null for a preloaded page until setActivity, and again after release.
     */
    private Activity activity;
    private WebView webView;
    private BridgeCallback callback;
    /**
     * Module instances by name, each built with the activity, WebView and callback current at that
     * moment.
     */
    private Map<String, BridgeHandler> modules = new HashMap<>();

    public Bridge(Activity activity, WebView webView, BridgeCallback callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
    }

    /**
     * A preloaded page has no activity yet: its modules are made once one hosts it.
     */
    void setActivity(Activity activity) {
        this.activity = activity;
    }

    BridgeHandler getModule(String name) {
        BridgeHandler module = modules.get(name);
        // With no activity nothing is built or cached, so the same name succeeds once an activity
        // is set; an unknown name also gives null.
        if (module == null && activity != null) {
            if ("page".equals(name)) {
                module = new PageManager(activity, webView, callback);
            } else if ("widget".equals(name)) {
                module = new DialogBridge(activity, webView, callback);
            } else if ("topbar".equals(name)) {
                module = new TopBarManager(activity, webView, callback);
            } else if ("device".equals(name)) {
                module = new ClipboardBridge(activity, webView, callback);
            } else if ("broadcast".equals(name)) {
                module = new BroadcastBridge(activity, webView, callback);
            } else if ("plugin".equals(name)) {
                module = new PluginManager(activity, webView, callback);
            } else if ("storage".equals(name)) {
                module = new StorageBridge(activity, webView, callback);
            } else if ("location".equals(name)) {
                module = new LocationBridge(activity, webView, callback);
            } else if ("network".equals(name)) {
                module = new NetworkManager(activity, webView, callback);
            } else if ("security".equals(name)) {
                module = new SecurityPlugin(activity, webView, callback);
            } else if ("update".equals(name)) {
                module = new UpdateCheckPlugin(activity, webView, callback);
            }
            if (module != null) {
                modules.put(name, module);
            }
        }
        return module;
    }

    /**
     * Null, empty or malformed JSON all reach the module as null args, so every handler has to
     * accept null.
     */
    private static JSONObject parse(String arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(arguments);
        } catch (JSONException e) {
            Log.d(TAG, "parse params error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Called from JavaScript on the WebView's background thread, not the UI thread; an empty
     * module or action name is ignored.
     */
    @JavascriptInterface
    public void postAsyncMessage(String mod, String action, String arguments) {
        if (mod == null || mod.isEmpty() || action == null || action.isEmpty()) {
            return;
        }
        BridgeHandler module = getModule(mod);
        if (module != null) {
            module.handle(action, parse(arguments));
        }
    }

    @JavascriptInterface
    public String postSyncMessage(String mod, String action, String arguments) {
        if (mod == null || mod.isEmpty() || action == null || action.isEmpty()) {
            return null;
        }
        BridgeHandler module = getModule(mod);
        // Returns null for an empty name or an unknown module, just as a module may itself return
        // null.
        return module == null ? null : module.invoke(action, parse(arguments));
    }

    /**
     * Releases each built module, then drops the references; with activity null afterwards,
     * getModule builds nothing, so later JS calls do nothing.
     */
    public void release() {
        for (BridgeHandler module : modules.values()) {
            module.release();
        }
        modules.clear();
        activity = null;
        webView = null;
        callback = null;
    }
}
