/*
 * A module keeps at most one receiver. listen unregisters the previous one before registering a
 * new PageReceiver, and both unregister and release drop it. invoke has no actions and returns
 * null for all of them.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.talsaza.femas.common.manager.FmBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用内广播 JSBridge：页面之间（以及与原生之间）收发 FmBroadcastManager 的广播。
 * "send" {cmd, value}；"listen" {filter: [cmd, ...]}，收到的广播以同名 window 事件送达页面，
 * e.data 为广播携带的数据；"unregister" 停止监听。
 */
public class BroadcastBridge extends BridgeHandler {
    private BroadcastReceiver receiver;

    public BroadcastBridge(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handle(String method, JSONObject args) {
        if ("send".equals(method)) {
            if (args == null) {
                return;
            }
            // A missing cmd is sent as an empty string and a missing value as null.
            FmBroadcastManager.send(activity, args.optString("cmd"), args.optString("value", null));
        } else if ("listen".equals(method)) {
            JSONArray list = args == null ? null : args.optJSONArray("filter");
            if (list == null) {
                return;
            }
            // Each entry is taken as text by optString, so a number in the array becomes its
            // decimal form.
            String[] filter = new String[list.length()];
            for (int i = 0; i < filter.length; i++) {
                filter[i] = list.optString(i);
            }
            // Unregistering first keeps a second listen from leaving the earlier receiver
            // registered alongside the new one.
            unregister();
            receiver = new PageReceiver();
            FmBroadcastManager.listen(activity, filter, receiver);
        } else if ("unregister".equals(method)) {
            unregister();
        }
    }

    @Override
    public String invoke(String method, JSONObject args) {
        return null;
    }

    @Override
    public void release() {
        unregister();
        super.release();
    }

    private void unregister() {
        FmBroadcastManager.unregisterReceiver(activity, receiver);
        receiver = null;
    }

    private class PageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (webView == null) {
                return;
            }
            String data = intent.getStringExtra("data");
            // The action and the data go through JSONObject.quote, which makes each a valid JS
            // string literal, so quotes inside them cannot break the script; absent data becomes
            // JS null.
            webView.evaluateJavascript("javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent("
                    + JSONObject.quote(intent.getAction()) + ",true,true);e.data="
                    + (data == null ? "null" : JSONObject.quote(data)) + ";window.dispatchEvent(e);})()", null);
        }
    }
}
