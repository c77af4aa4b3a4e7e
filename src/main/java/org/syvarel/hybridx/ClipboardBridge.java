/*
 * Exposes the clipboard to page script. The synchronous invoke path answers "paste" with the
 * joined text of the current clip and "getDeviceId" with DeviceUtil's value. The asynchronous
 * handle path takes "copy" and writes args.text as a plain-text clip. Writes are posted to the
 * WebView so they run on its UI thread, while reads run on whichever thread calls invoke.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;
import org.syvarel.hybridx.utils.DeviceUtil;

/**
 * 剪切板操作 JSBridge，另提供设备 ID 查询
 */
public class ClipboardBridge extends BridgeHandler {

    public ClipboardBridge(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    /**
     * Handles synchronous calls: "paste" returns clipboard text, "getDeviceId" returns
     * DeviceUtil's value for the activity, and any other method returns null.
     */
    @Override
    public String invoke(String method, JSONObject args) {
        if ("paste".equals(method)) {
            return readClipboard();
        } else if ("getDeviceId".equals(method)) {
            return DeviceUtil.getDeviceId(activity);
        }

        return null;
    }

    /**
     * Only "copy" is handled, and null args do nothing. A missing "text" key copies an empty
     * string, because optString returns "" in that case.
     */
    @Override
    public void handle(String method, JSONObject args) {
        if (args == null) {
            return;
        }
        if ("copy".equals(method)) {
            String text = args.optString("text");
            copyToClipboard(text);
        }
    }

    /**
     * 读取剪切板文本内容
     *
     * @return 剪切板文本
     */
    private String readClipboard() {
        // Every failure path returns "" rather than null, so a paste result is always a string.
        if (activity == null) {
            return "";
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return "";
        }

        String content = "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null) {
            return "";
        }

        // Concatenates the text of every clip item, with no separator. Items with no text (a uri
        // or an intent) add nothing.
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            if (item.getText() != null) {
                content += item.getText();
            }
        }

        return content;
    }

    /**
     * 将文本复制到剪切板
     */
    private void copyToClipboard(String text) {
        if (webView == null) {
            return;
        }
        // The write is posted to the WebView's UI thread, so it happens after handle has returned.
        webView.post(() -> setClipboardText(text));
    }

    private void setClipboardText(String text) {
        if (activity == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" only describes the clip. Paste reads back the item text, not the label.
        ClipData clip = ClipData.newPlainText("text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }
}
