/*
 * Reports network connectivity to the page in the WebView. The "listen" command registers one
 * broadcast receiver for connectivity changes, and each broadcast then raises a
 * 'native-network-statuschange' DOM event carrying the current status code. The "getStatus" call
 * returns that same code as a string: 0 for no usable network, 1 for a non-WiFi network and 2 for
 * WiFi. release() unregisters the receiver.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

public class NetworkManager extends BridgeHandler {
    /** @param activity 页面所属Activity
     * @param webView WebView
     * @param callback 回调*/
    public NetworkManager(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handle(String name, JSONObject param) {
        if ("listen".equals(name)) {
            //开始监听网络状态
            registerReceiver();
        }
    }

    @Override
    public void release() {
        // Unregisters first so that no status events are sent into the page after the handler is
        // released.
        unregisterReceiver();
        super.release();
    }



    /**
     * Null means no receiver is registered; registerReceiver() checks it so that repeated "listen"
     * calls do not register a second receiver.
     */
    private BroadcastReceiver networkReceiver;
    private void registerReceiver() {
        if (this.activity == null || this.networkReceiver != null) {
            return;
        }
        this.networkReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.activity.registerReceiver(this.networkReceiver, filter);
    }

    public void unregisterReceiver() {
        if (this.activity != null && this.networkReceiver != null) {
            try {
                // The field is cleared only after unregistering succeeds; if it throws, a warning
                // is logged and the field keeps its value.
                this.activity.unregisterReceiver(this.networkReceiver);
                this.networkReceiver = null;
            } catch (Exception e) {
                Log.w("NetworkManager", "Network receiver unregistered err: ", e);
            }
        }
    }

    @Override
    public String invoke(String name, JSONObject param) {
        if ("getStatus".equals(name)) {
            // Gives the code as a string, for example "2" on WiFi; any other call name returns
            // null.
            return getNetworkType() + "";
        }
        return null;
    }

    /**
     * Returns 0 when there is no activity, no ConnectivityManager, no active network, or an active
     * network that is not available. Otherwise it returns 2 for TYPE_WIFI and 1 for any other
     * type, such as mobile data.
     */
    private int getNetworkType() {
        if (this.activity == null) {
            return 0;
        }
        int netType = 0;//无网络
        ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                int type = networkInfo.getType();
                if (ConnectivityManager.TYPE_WIFI == type) {
                    netType = 2;//WIFI网络
                } else {
                    netType = 1;//其他网络
                }
            }
        }
        return netType;
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NetworkManager", "Network status changed.");
            notifyStatusChanged();
        }
    }

    private void notifyStatusChanged() {
        int statusType = getNetworkType();
        if (this.webView != null) {
            // Locale.US keeps %d in plain ASCII digits whatever the device locale is, so the
            // script always parses. The script's result is ignored because a null callback is
            // passed.
            this.webView.evaluateJavascript(String.format(Locale.US,
                    "javascript:(function(){var e=document.createEvent('HTMLEvents');e.initEvent('native-network-statuschange',true,true);e.status=%d;window.dispatchEvent(e);})()",
                    statusType), null);
        }
    }
}
