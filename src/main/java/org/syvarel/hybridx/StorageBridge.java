/*
 * Handles a page's storage calls through FmStorageManager. handle performs the writes and removals
 * and returns nothing. invoke answers the read with a string.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.webkit.WebView;

import com.talsaza.femas.common.manager.FmStorageManager;

import org.json.JSONObject;

/**
 * 持久存储 JSBridge：页面通过 FmStorageManager 的 SharedPreferences 保存、读取、删除数据。
 * "setItem" {key, value} 与 "removeItem" {key} 为异步指令，"getItem" {key} 同步返回值（不存在时为空串）。
 */
public class StorageBridge extends BridgeHandler {

    public StorageBridge(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handle(String method, JSONObject args) {
        // Calls without arguments are dropped instead of reaching the storage manager.
        if (args == null) {
            return;
        }
        if ("setItem".equals(method)) {
            // optString turns a missing key or value into an empty string, so the entry is still
            // written.
            FmStorageManager.setItem(activity, args.optString("key"), args.optString("value"));
        } else if ("removeItem".equals(method)) {
            FmStorageManager.removeItem(activity, args.optString("key"));
        }
    }

    @Override
    public String invoke(String method, JSONObject args) {
        if ("getItem".equals(method) && args != null) {
            // The result is cast to String, and the default is an empty string. Any other method
            // name, or null arguments, gets null.
            return (String) FmStorageManager.getItem(activity, args.optString("key"), "");
        }
        return null;
    }
}
