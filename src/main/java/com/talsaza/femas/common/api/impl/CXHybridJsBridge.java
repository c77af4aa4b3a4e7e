/*
 * Connects JavaScript in a WebView to native code. The two JavascriptInterface entry points take
 * an action name and a string, and reflectively call the FmHybridBridge method of that name on the
 * UI thread. The execute action parses a JSON request, finds or loads an INativePlugin by class
 * name, caches it, and runs it with a PluginContext that carries the callback id for replying.
 * destroy() clears the activity and WebView and destroys every cached plugin; after that, incoming
 * messages and execute requests stop early.
 */
package com.talsaza.femas.common.api.impl;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talsaza.femas.common.api.FmHybridBridge;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class CXHybridJsBridge implements FmHybridBridge {
    /**
     * Plugin instances keyed by the className string from execute requests; one instance per name
     * is reused across calls until destroy().
     */
    private final HashMap<String, INativePlugin> plugins;

    /**
     * Both fields are nulled by destroy(), so entry points read them into locals or check them
     * before use.
     */
    private Activity activity;
    private WebView webView;

    public CXHybridJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        plugins = new HashMap<>();
    }

    /**
     * Calls the plugin's destroy hook when a non-null instance is stored, then drops the key; a
     * name that isn't cached is ignored.
     */
    private void destroyPlugin(String className) {
        if (plugins.containsKey(className)) {
            INativePlugin plugin = plugins.get(className);
            if (plugin != null) plugin.destroy();
            plugins.remove(className);
        }
    }

    /**
     * Looks up a public FmHybridBridge method by name with one String parameter and invokes it on
     * this object, so action "closePage" calls closePage(json). An unknown name, a wrong signature
     * or an exception thrown by the target is caught here and only printed, so JavaScript gets no
     * error reply for it.
     */
    private void invokeMethod(String method, String json) {
        try {
            Method fun = FmHybridBridge.class.getMethod(method, String.class);
            fun.invoke(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goAppStore(String data) {
        Log.d("CXHybridJsBridge", "goAppStore: ");
        // Opens the store entry for this app's own package; the data argument is not used.
        FmSystemInfoUtil.goAppShop(activity, activity.getPackageName(), null);
    }

    @Override
    public void closePage(String data) {
        Log.d("CXHybridJsBridge", "closePage: ");
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void setWeChatShare(String data) {
        Log.d("CXHybridJsBridge", "setWeChatShare: ");
    }

    @Override
    public void openAppPageUrl(String data) {
        Log.d("CXHybridJsBridge", "openAppPageUrl: ");
        // The whole data string is passed as the page URL, with the other two arguments null.
        FmPageManager.openH5(activity, data, null, null);
    }

    @Override
    public void execute(String data) {
        Log.d("CXHybridJsBridge", "execute: ");
        // optString returns an empty string for a missing key, so an absent className fails the
        // class load below and is answered with a not-found callback.
        JSONObject jsonObject = FmGsonUtil.fromJson(data);
        String className = jsonObject.optString("className");
        String action = jsonObject.optString("action");
        String params = jsonObject.optString("params");
        String callbackId = jsonObject.optString("callback");

        // Checked after parsing but before the context exists, so a request arriving after
        // destroy() gets no callback at all.
        if (activity == null || webView == null) return;
        PluginContext nativeContext = new PluginContext(activity, webView, callbackId);
        INativePlugin plugin = null;

        if (plugins.containsKey(className)) {
            plugin = plugins.get(className);
        } else {
            try {
                // Passing false loads the class without running its static initializers yet; a
                // class that doesn't implement INativePlugin is neither created nor cached, which
                // leaves plugin null.
                Class<?> cls = Class.forName(className, false, getClass().getClassLoader());
                if (INativePlugin.class.isAssignableFrom(cls)) {
                    // newInstance needs an accessible no-argument constructor; any failure is
                    // printed and leaves plugin null.
                    plugin = (INativePlugin) cls.newInstance();
                    plugins.put(className, plugin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Failed loads are not cached, so the same className is tried again on the next request.
        if (plugin == null) {
            String errMsg = String.format("Plugin: %s not found", className);
            Log.e("CXHybridJsBridge", errMsg);
            nativeContext.callback(false, errMsg);
            return;
        }
        // An exception thrown by the plugin is reported to JavaScript through the callback with
        // success false, instead of reaching the caller.
        try {
            plugin.execute(nativeContext, action, params);
        } catch (Exception e) {
            String errMsg = String.format("Plugin: %s execute error: %s", className, e.getMessage());
            Log.e("CXHybridJsBridge", errMsg);
            nativeContext.callback(false, errMsg);
        }
    }

    @JavascriptInterface
    public void postSyncMessage(String action, String params) {
        Log.d("CXHybridJsBridge", "postSyncMessage: ");
        // Called on the bridge thread: the call runs on the UI thread, at once when already there.
        Activity host = activity;
        // The field is read once into a local, so a destroy() between the check and the call
        // cannot cause a null dereference; the message is dropped when the activity is gone.
        if (host != null) {
            host.runOnUiThread(() -> invokeMethod(action, params));
        }
    }

    @JavascriptInterface
    public void postAsyncMessage(String action, String params) {
        Log.d("CXHybridJsBridge", "postAsyncMessage: ");
        WebView view = webView;
        if (view != null) {
            // View.post always queues the call behind pending UI work, even when already on the UI
            // thread, unlike the sync variant.
            view.post(() -> invokeMethod(action, params));
        }
    }

    public void destroy() {
        // Clearing the references first means later messages and execute requests stop before they
        // reach a plugin.
        activity = null;
        webView = null;
        // Iterate over a copy, since destroyPlugin removes entries from the map
        Set<String> keySet = new HashSet<>(plugins.keySet());
        for (String key : keySet) {
            destroyPlugin(key);
        }
    }

}
