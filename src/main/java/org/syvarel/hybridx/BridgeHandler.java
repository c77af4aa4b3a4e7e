/*
 * Abstract base for handlers taking a call id and JSON parameters, through handle with no result
 * or through invoke, which returns a string.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

public abstract class BridgeHandler {

    protected Activity activity;
    protected WebView webView;
    protected Bridge.BridgeCallback callback;

    public BridgeHandler(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
    }

    public abstract void handle(String id, JSONObject params);

    public abstract String invoke(String id, JSONObject params);

    /**
     * Nulls all three references, so subclass code that runs after release sees null.
     */
    public void release() {
        activity = null;
        webView = null;
        callback = null;
    }
}
