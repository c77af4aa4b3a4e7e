/*
 * Exposes JavaScript entry points to a WebView page and routes each message to built-in media
 * handlers or to per-module plugins. Two-argument calls go to handleAsyncMessage or
 * handleSyncMessage. Three-argument calls name a module, which getPlugin creates on first use and
 * then caches. Work that starts activities or touches the WebView is posted to the WebView's
 * thread. Pick, capture and upload store the page's callback names, and results come back through
 * onProgress and onResult, which run a javascript: snippet calling those functions. Only one set
 * of callback names is kept, so a new request replaces the names of any pending one.
 */
package org.syvarel.hybridx;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class WebBridge implements MediaTaskCallback {
    public interface MediaPickerCallback {
        void onRequestStart(int level);
        void onUriReady(Uri uri);
    }

    private static final String TAG = "d2";
    private Activity activity;
    private WebView webView;
    /**
     * Host hook that is told the level before a capture or pick starts, and is given the camera
     * output Uri before the camera opens.
     */
    private MediaPickerCallback callback;
    /**
     * Name of the page-global JavaScript function that receives the latest pick, capture or upload
     * result. Each new request overwrites it, and the result script sets it to undefined on the
     * page after one call.
     */
    private String callbackName;
    private String progressCallbackName;
    /**
     * Maps module names to plugins; getPlugin fills it, and release empties and drops it.
     */
    private Map<String, BridgeHandler> plugins;

    public WebBridge(RemoteActivity activity, WebView webView, MediaPickerCallback callback){
        this.activity = activity;
        this.webView = webView;
        this.callback = callback;
        plugins = new HashMap<>();
    }

    private BridgeHandler getPlugin(String moduleName){
        BridgeHandler plugin = plugins.get(moduleName);
        // Unknown module names give null and are not cached, so each such lookup runs the whole
        // chain again.
        if(plugin == null){
            if("page".equals(moduleName)){
                plugin = new PageManager(activity, webView, null);
            } else if("widget".equals(moduleName)){
                plugin = new DialogBridge(activity, webView, null);
            } else if("topbar".equals(moduleName)){
                plugin = new TopBarManager(activity, webView, null);
            } else if("device".equals(moduleName)){
                plugin = new ClipboardBridge(activity, webView, null);
            } else if("broadcast".equals(moduleName)){
                plugin = new BroadcastBridge(activity, webView, null);
            } else if("plugin".equals(moduleName)){
                plugin = new PluginManager(activity, webView, null);
            } else if("storage".equals(moduleName)){
                plugin = new StorageBridge(activity, webView, null);
            } else if("location".equals(moduleName)){
                plugin = new LocationBridge(activity, webView, null);
            } else if("network".equals(moduleName)){
                plugin = new NetworkManager(activity, webView, null);
            } else if("security".equals(moduleName)){
                plugin = new SecurityPlugin(activity, webView, null);
            } else if("update".equals(moduleName)){
                plugin = new UpdateCheckPlugin(activity, webView, null);
            }

            if(plugin != null) {
                plugins.put(moduleName, plugin);
            }
        }
        return plugin;
    }

    /**
     * 关闭
     */
    private void finishActivity(){
        if(activity != null) {
            activity.finish();
        }
    }

    /**
     * 拍照
     * @param level 分级标准，分级值
     * @param mime 图片/视频
     * @param edit 是否编辑
     */
    private void startCapture(int level, String mime, boolean edit){
        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Without all three permissions this only asks for them and returns; the page must send
        // capture again once they are granted.
        if(!EasyPermissions.hasPermissions(activity, permissions)){
            EasyPermissions.requestPermissions(activity,
                    activity.getString(R.string.permission_tips), 2104,
                    permissions);
        } else {
            String state = Environment.getExternalStorageState();
            if(!Environment.MEDIA_MOUNTED.equals(state)){
                showToast(activity, activity.getString(R.string.local_media_read_prohibition));
                return;
            }
            Uri uri;
            String action;
            int requestCode;
            callback.onRequestStart(level);
            if(mime.contains("image")) {
                // An image request uses 2002 when edit is true and 2001 otherwise, and a video
                // uses 2003; onResult matches on these codes.
                requestCode = edit ? 2002 : 2001;
                uri = MediaUri.getImageUri(activity, "Camera");
                action = MediaStore.ACTION_IMAGE_CAPTURE;
            } else if(mime.contains("video")){
                requestCode = 2003;
                uri = MediaUri.createVideoUri(activity, "Camera");
                action = MediaStore.ACTION_VIDEO_CAPTURE;
            } else {
                showToast(activity, activity.getString(R.string.capture_unknown_mime_tips));
                return;
            }
            if(callback != null){
                // The host gets the output Uri before the camera starts, because the camera app
                // writes the file to that Uri.
                callback.onUriReady(uri);
            }
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,  uri);
            intent.putExtra("android.intent.extra.screenOrientation", true);
            // Grants the camera app read and write access to the output Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                this.activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
                showToast(activity, activity.getString(R.string.app_not_found));
            } catch (Exception ex) {
                Log.e(TAG, Log.getStackTraceString(ex));
            }


        }
    }

    private void startPick(int level, String mime, boolean multiple, boolean edit){
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)){
            showToast(activity, activity.getString(R.string.local_media_read_prohibition));
            return;
        }
        callback.onRequestStart(level);
        int requestCode;
        boolean image;
        if (mime.contains("image")) {
            image = true;
            requestCode = 2007;
        } else if(mime.contains("video")) {
            image = false;
            requestCode = 2008;
        } else {
            showToast(activity, activity.getString(R.string.capture_unknown_mime_tips));
            return;
        }
        // Multiple selection allows up to nine items; otherwise only one.
        int maxCount = multiple ? 9 : 1;
        MediaPickBuilder.getInstance()
                .setImageEnabled(image)
                .setVideoEnabled(!image)
                .setMaxCount(maxCount)
                .setEditable(true)
                .setCallback(new GlideImageLoader(activity))
                .setPreviewEnabled(edit)
                .start(activity, requestCode);
    }

    /**
     * show new toast
     * @param context the activity or application
     * @param message toast message
     * see Context
     */
    private void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void postUrl(String url, String data){
        // String.getBytes uses the platform default charset for the POST body.
        webView.postUrl(url, data.getBytes());
    }
    /**
     * 处理异步指令
     * @param method 指令方法
     * @param params 指令参数
     */
    private void handleAsyncMessage(String method, JSONObject params){
        Log.d(TAG, "asyncHandle() method=" + method);
        if("pick".equals(method)){
            if(params == null){
                return;
            }
            String mime = params.optString("mime");
            boolean edit = params.optBoolean("edit");
            boolean multiple = params.optBoolean("multi");
            int level = params.optInt("level");
            this.callbackName = params.optString("callback");
            postPick(mime, multiple, edit, level);
        } else if("capture".equals(method)) {
            if (params == null) {
                return;
            }
            String mime = params.optString("mime");
            boolean edit = params.optBoolean("edit");
            int level = params.optInt("level");
            this.callbackName = params.optString("callback");
            postCapture(mime, edit, level);
        } else if("upload".equals(method)) {
            if (params == null) {
                return;
            }
            JSONObject list = params.optJSONObject("params");
            this.callbackName = params.optString("callback");
            this.progressCallbackName = params.optString("progress");
            postUpload(list);
        } else if("execute".equals(method)){
            // execute is passed to the plugin module's handler with the method name "execute" and
            // the same params.
            BridgeHandler plugin = getPlugin("plugin");
            if(plugin == null){
                return;
            }
            plugin.handle(method, params);
        } else if("closeWindow".equalsIgnoreCase(method)) {
            if (webView != null) {
                // JavaScript interface calls arrive off the main thread, so finishing is posted to
                // the WebView's thread.
                webView.post(() -> finishActivity());
            }
        } else if("postUrl".equalsIgnoreCase(method)){
            if(params == null){
                return;
            }
            String url = params.optString("url");
            // The body comes from "data", else from "params", else it is an empty string.
            String data = params.optString("data", params.optString("params"));
            if (webView != null) {
                webView.post(() ->{
                    postUrl(url, data);
                });
            }
        }
    }

    private void postCapture(String mime, boolean edit, int level){
        if(webView != null && activity != null) {
            webView.post(() -> startCapture(level,  mime, edit));
        }
    }

    private void postPick(String mime, boolean multiple, boolean edit, int level){
        if(webView != null && activity != null) {
            webView.post(() -> startPick(level,  mime, multiple, edit));
        }
    }

    private void startUpload(JSONObject params){
        // When storage is mounted, the upload task reports back through onProgress and onResult
        // with request code 2010.
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)){
            showToast(activity, activity.getString(R.string.local_media_read_prohibition));
            return;
        }
        (new MultipartUploadTask(activity, this, 2010))
                .execute(params);
    }
    /**
     * 处理同步消息
     * @param method 指令方法
     * @param params 指令参数
     * @return 始终返回 null
     */
    private String handleSyncMessage(String method, JSONObject params){
        return null;
    }

    private void postUpload(JSONObject params){
        // Like postCapture and postPick, this does nothing once release has cleared webView or
        // activity.
        if(webView != null && activity != null) {
            webView.post(() -> startUpload(params));
        }
    }

    @Override
    public void onProgress(long current, long total) {
        if(webView == null) return;
        // The typeof guard makes a missing function a no-op. With the progress name onProg, 512
        // and 2048, the script calls onProg(512,2048).
        String jsFormat = "javascript:(function(){if(typeof %s ==='function'){%s(%d,%d);}})();";
        // Locale.US keeps %d as ASCII digits whatever the device locale is.
        String jsString = String.format(Locale.US, jsFormat, progressCallbackName,
                progressCallbackName, current, total);
        webView.evaluateJavascript(jsString, null);
    }

    @Override
    public void onResult(int requestCode, boolean success, String message, String result) {
        if(webView == null) return;
        String jsFormat;
        String jsString = null;
        if (2007 == requestCode || 2008 == requestCode
                || 2001 == requestCode || 2003 == requestCode
                || 2005 == requestCode || 2006 == requestCode) {
            // result is inserted as raw script text, so it must already be a valid JavaScript
            // expression such as JSON; the callback is then set to undefined so it runs only once.
            jsFormat = "javascript:(function(){if(typeof %s ==='function'){%s(%s,%s);%s=undefined;}})();";
            jsString = String.format(Locale.US, jsFormat, callbackName, callbackName,
                    success ? "true" : "false", result, callbackName);
        } else if (2010 == requestCode) { // upload
            // Here result is wrapped in single quotes as a string literal, and both the result and
            // progress callbacks are cleared.
            jsFormat = "javascript:(function(){if(typeof %s ==='function'){%s(%s,'%s');%s=undefined;%s=undefined;}})();";
            jsString = String.format(Locale.US, jsFormat, callbackName, callbackName,
                    success ? "true" : "false", result, callbackName, progressCallbackName);
        } else if (2009 == requestCode) { // device credential asked by the security module
            // Only a security plugin that getPlugin has already created receives the outcome;
            // codes not listed here run no script.
            BridgeHandler plugin = plugins.get("security");
            if (plugin instanceof SecurityPlugin) {
                ((SecurityPlugin) plugin).invokeCallback(success);
            }
        }

        if(jsString != null) {
            webView.evaluateJavascript(jsString, null);
        }
    }


    @JavascriptInterface
    public void postAsyncMessage(String methodName, String arguments){
        if(methodName == null || methodName.isEmpty()){
            return;
        }
        JSONObject args = null;
        if(arguments != null && !arguments.isEmpty()){
            try {
                // Unparseable arguments are logged and args stays null, so the handlers see null,
                // and pick, capture, upload and postUrl then do nothing.
                args = new JSONObject(arguments);
            } catch (JSONException e) {
                Log.e(TAG, "postSyncMessage() parse params error: " + e.getMessage());
            }
        }
        handleAsyncMessage(methodName, args);
    }

    @JavascriptInterface
    public void postAsyncMessage(String mod, String methodName, String arguments){

        if(mod == null || mod.isEmpty()) return;
        if(methodName == null || methodName.isEmpty()) return;

        // The module is resolved before the arguments are parsed, so an unknown module returns
        // without parsing them.
        BridgeHandler plugin = getPlugin(mod);
        if(plugin == null) {
            return;
        }
        JSONObject args = null;
        if(arguments != null && !arguments.isEmpty()) {
            try {
                args = new JSONObject(arguments);
            } catch (JSONException e) {
                Log.d(TAG, "postAsyncMessage() parse params error: " + e.getMessage());
            }
        }
        plugin.handle(methodName, args);
    }

    @JavascriptInterface
    public String postSyncMessage(String methodName, String arguments){

        if(methodName == null || methodName.isEmpty()){
            return null;
        }
        JSONObject args = null;
        if(arguments != null && !arguments.isEmpty()){
            try {
                args = new JSONObject(arguments);
            } catch (JSONException e) {
                Log.e(TAG, "postSyncMessage() parse params error: " + e.getMessage());
            }
        }
        return handleSyncMessage(methodName, args);
    }

    @JavascriptInterface
    public String postSyncMessage(String mod, String methodName, String arguments){
        if(mod == null || mod.isEmpty()) return null;
        if(methodName == null || methodName.isEmpty()) return null;

        BridgeHandler plugin = getPlugin(mod);
        if(plugin == null) {
            return null;
        }
        JSONObject args = null;
        if( arguments != null && !arguments.isEmpty()) {
            try {
                args = new JSONObject(arguments);
            } catch (JSONException e) {
                Log.d(TAG, "postSyncMessage() parse params error: "+e.getMessage());
            }
        }
        // Returns the plugin's string result directly to the page; the result is null when the
        // module or method name is empty or the module is unknown.
        return plugin.invoke(methodName, args);
    }

    /**
     * Releases each plugin before the map is dropped; afterwards onProgress and onResult return
     * early because webView is null.
     */
    public void release(){
        for(BridgeHandler plugin : plugins.values()) {
            if(plugin != null) plugin.release();
        }
        plugins.clear();
        plugins = null;
        activity = null;
        webView = null;
        callback = null;
        callbackName = null;
        progressCallbackName = null;
    }
}
