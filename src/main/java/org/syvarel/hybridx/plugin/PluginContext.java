/*
 * Carries the page's Activity and WebView to a plugin and routes its results. When a callback
 * function name is set, each result becomes a JavaScript call on that page. Without a name, only
 * the first result is stored, and a thread blocked in awaitResult is woken. Both modes share this
 * object's monitor.
 */
package org.syvarel.hybridx.plugin;

import android.app.Activity;
import android.webkit.WebView;

// ********************************************************************************
// 插件环境：持有页面的 Activity/WebView，并把结果回调到页面的具名函数
// ********************************************************************************
public class PluginContext {

    private final Activity activity;
    private final WebView webView;
    /**
     * A null or empty name switches callback into the record-once mode used by awaitResult.
     */
    private final String callbackName;

    // 同步调用时记录的首个结果（无回调函数名时）
    private boolean resultSet;
    /**
     * Read and written only while holding this object's monitor.
     */
    private String value;

    public PluginContext(Activity activity, WebView webView) {
        this(activity, webView, null);
    }

    public PluginContext(Activity activity, WebView webView, String callbackName) {
        this.activity = activity;
        this.webView = webView;
        this.callbackName = callbackName;
    }

    public Activity getActivity() {
        return activity;
    }

    // 回调页面函数 name(success,'value')；可多次调用（如下载进度），函数不会被清除
    public void callback(boolean success, String value) {
        // Only the first call with no function name is stored. Later calls return without changing
        // anything. notifyAll wakes a thread waiting in awaitResult.
        if (callbackName == null || callbackName.isEmpty()) {
            synchronized (this) {
                if (!resultSet) {
                    resultSet = true;
                    this.value = value;
                    notifyAll();
                }
            }
            return;
        }
        if (webView == null) {
            return;
        }
        // A non-null value is passed as a single-quoted JavaScript string. A null value is passed
        // as the literal null.
        String arg = value == null ? "null" : "'" + value + "'";
        // The typeof guard turns the call into a no-op when the page defines no such function. %b
        // writes success as true or false.
        String script = String.format("javascript:(function(){if(typeof %s ==='function'){%s(%b,%s);}})();",
                callbackName, callbackName, success, arg);
        // evaluateJavascript 必须在 WebView 线程执行
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    // 同步调用：等待首个结果，超时返回 null
    public synchronized String awaitResult(long timeoutMillis) throws InterruptedException {
        // The deadline is fixed once, so early wake-ups do not lengthen the wait. For example,
        // with a 5000 ms timeout and a wake-up at 2000 ms with no result, wait is called again for
        // the remaining 3000 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!resultSet) {
            long left = end - System.currentTimeMillis();
            // This check also keeps wait(0) from being called, which would wait with no limit. A
            // timeout of 0 or less returns null at once unless a result is already stored.
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        // A stored null value and a timeout both give null.
        return value;
    }
}
