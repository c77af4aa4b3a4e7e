/*
 * Carries out page-level commands sent from the web page through the bridge. handle() runs
 * commands that return nothing, and invoke() answers "getParams" and "getOrientation" with a
 * string. Most commands are posted onto the WebView's thread and then start activities, finish the
 * current activity with a result, or forward to the BridgeCallback for full screen, refresh,
 * load-more and page events. Capture and pick check permissions and external storage first. They
 * store the request code, level and camera output URI on the callback before launching, so the
 * later result can be matched to the request. A command is dropped silently when the WebView is
 * null, or when the activity or callback is null at run time.
 */
package org.syvarel.hybridx;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class PageManager extends BridgeHandler {
    public PageManager(Activity activity, WebView webView, Bridge.BridgeCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handle(String name, JSONObject param) {
        if ("open".equals(name)) {
            // Each branch that reads parameters returns early on a null param. Keys that are
            // missing come back from optString as "", from optInt as 0 and from optBoolean as
            // false.
            if (param == null) {
                return;
            }
            String uri = param.optString("uri");
            String data = param.optString("params");
            String option = param.optString("options");
            openPage(uri, data, option);
        } else if ("openForResult".equals(name)) {
            if (param == null) {
                return;
            }
            String uri = param.optString("uri");
            String data = param.optString("params");
            String option = param.optString("options");
            int requestCode = param.optInt("requestCode");
            openForResult(uri, data, option, requestCode);
        } else if ("close".equals(name)) {
            close();
        } else if ("closeWithResult".equals(name)) {
            if (param == null) {
                return;
            }
            boolean success = param.optBoolean("completed");
            String result = param.optString("result");
            closeWithResult(success, result);
        } else if ("launch".equals(name)) {
            if (param == null) {
                return;
            }
            String className = param.optString("className");
            String data = param.optString("params");
            launch(className, data);
        } else if ("launchForResult".equals(name)) {
            if (param == null) {
                return;
            }
            String className = param.optString("className");
            String data = param.optString("params");
            int requestCode = param.optInt("requestCode");
            launchForResult(className, data, requestCode);
        } else if ("openUrl".equals(name)) {
            if (param == null) {
                return;
            }
            String uri = param.optString("url");
            String option = param.optString("options");
            openUrl(uri, option);
        } else if ("view".equals(name)) {
            if (param == null) {
                return;
            }
            String uri = param.optString("uri");
            String mime = param.optString("mime");
            view(uri, mime);
        } else if ("capture".equals(name)) {
            if (param == null) {
                return;
            }
            String mime = param.optString("mime");
            boolean editable = param.optBoolean("edit");
            int level = param.optInt("level");
            int requestCode = param.optInt("requestCode");
            boolean cacheStorage = param.optBoolean("isCacheStorage");
            String permissionTip = param.optString("permissionTip");//权限提示
            //编辑时不使用缓存区域
            capture(mime, editable, level, requestCode, editable ? false : cacheStorage, permissionTip);
        } else if ("pick".equals(name)) {
            if (param == null) {
                return;
            }
            String mime = param.optString("mime");
            boolean multi = param.optBoolean("multi");
            boolean editable = param.optBoolean("edit");
            int level = param.optInt("level");
            int requestCode = param.optInt("requestCode");
            String permissionTip = param.optString("permissionTip");//权限提示

            pickMedia(mime, multi, editable, level, requestCode, permissionTip);
        } else if ("setFullScreen".equals(name)) {
            if (param == null) {
                return;
            }
            boolean fullScreen = param.optBoolean("fullScreen");
            setFullScreen(fullScreen);
        } else if ("startRefresh".equals(name)) {
            startRefresh();
        } else if ("stopRefresh".equals(name)) {
            stopRefresh();
        } else if ("startLoadMore".equals(name)) {
            startLoadMore();
        } else if ("stopLoadMore".equals(name)) {
            stopLoadMore();
        } else if ("fireEvent".equals(name)) {
            if (param == null) {
                return;
            }
            String eventName = param.optString("name");
            String eventData = param.optString("data");
            fireEvent(eventName, eventData);
        } else if ("postUrl".equals(name)) {
            if (param == null) {
                return;
            }
            String url = param.optString("url");
            String data = param.optString("params");
            // The null check is made here because postUrl() itself uses webView without checking
            // it.
            if (webView != null) {
                webView.post(() -> postUrl(url, data));
            }
        }
    }

    @Override
    public String invoke(String name, JSONObject param) {
        if ("getParams".equals(name)) {
            // Can be null when no callback is attached.
            return getParams();
        }
        if ("getOrientation".equals(name)) {
            // Gives Configuration.orientation as text, for example "1" for portrait or "2" for
            // landscape, or "0" when there is no WebView.
            return getOrientation() + "";
        }
        return null;
    }

    /** 打开指定的完整URI
     * @param uri 页面地址
     * @param params 传参
     * @param options 窗口配置*/
    private void openPage(String uri, String params, String options) {
        // Posting runs the launch on the WebView's UI thread after the bridge call has returned,
        // not on the thread that called handle().
        if (webView != null) {
            webView.post(() -> openHybridActivity(uri, params, options));
        }
    }

    /** 关闭当前活动窗口
     * @param success 是否成功,true->RESULT_OK;false->RESULT_CANCELED*/
    private void closeWithResult(boolean success, String result) {
        Log.d("PageManager", String.format("closeWithResult(%b, '%s')", success, result));
        if (webView != null) {
            webView.post(() -> finishWithResult(success, result));
        }
    }

    /** 启动本地Activity
     * @param className 需要启动的本地页面的类名
     * @param params 传参*/
    private void launch(String className, String params) {
        if (className == null) {
            Log.e("PageManager", "launch() className cannot be null");
            return;
        }
        if (webView != null) {
            webView.post(() -> launchActivity(className, params));
        }
    }

    /** 触发页面事件
     * @param eventName 事件名称
     * @param eventData 事件携带的数据*/
    private void fireEvent(String eventName, String eventData) {
        if (webView != null) {
            webView.post(() -> dispatchEvent(eventName, eventData));
        }
    }

    /** 启动本地Activity
     * @param activity 需要启动的本地页面的类名
     * @param params 传参*/
    private void launchActivity(String activity, String params) {
        if (this.activity == null) {
            return;
        }
        Intent intent = new Intent();
        // setClassName(Context, String) resolves the class inside this app's own package, so
        // className must be a fully qualified class in this app.
        intent.setClassName(this.activity, activity);
        intent.putExtra("params", params);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            showToast(this.activity, "Activity not found with className: " + activity);
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }

    /** 开启托管此页面的Activity*/
    private void openHybridActivity(String uri, String params, String options) {
        if (this.activity == null) {
            return;
        }
        Intent intent = new Intent(this.activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            showToast(this.activity, "HybridActivity Not Found");
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }
    /** 开启打开远程地址的Activity*/
    private void openRemoteActivity(String uri, String options) {
        if (this.activity == null) {
            return;
        }
        Intent intent = new Intent(this.activity, RemoteActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("options", options);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            showToast(this.activity, "RemoteActivity Not Found");
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }


    /** 关闭当前界面*/
    private void close() {
        if (webView != null) {
            webView.post(this::finishActivity);
        }
    }

    /** 关闭当前活动窗口*/
    private void finishActivity() {
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    /** 关闭当前活动窗口,并将指定的数据回传
     * @param success 是否成功,true->RESULT_OK;false->RESULT_CANCELED*/
    private void finishWithResult(boolean success, String result) {
        if (this.activity == null) {
            return;
        }
        // For example, completed=true gives RESULT_OK and false gives RESULT_CANCELED. The result
        // string goes under the "result" extra for the caller's onActivityResult.
        int resultCode = success ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Intent data = new Intent();
        data.putExtra("result", result);
        // setResult has to come before finish(), or the caller would not receive the data.
        this.activity.setResult(resultCode, data);
        this.activity.finish();
    }

    /** 获取当前Activity的初始化的传参
     * @return 返回当前活动的传参*/
    private String getParams() {
        // Returns the parameters the hosting activity was started with, as supplied by the
        // callback.
        if (this.callback == null) {
            return null;
        }
        return this.callback.getParams();
    }

    /** 设置是否启用全屏模式
     * @param enabled true：启用；false：不启用*/
    private void setFullScreen(boolean enabled) {
        if (webView != null) {
            webView.post(() -> applyFullScreen(enabled));
        }
    }

    /** 设置是否启用全屏模式
     * @param enabled true：启用；false：不启用*/
    private void applyFullScreen(boolean enabled) {
        // The change is applied by the callback's host, not here.
        if (callback != null) {
            callback.onPageSetFullScreen(enabled);
        }
    }
    /** 开始下拉刷新*/
    private void startRefresh() {
        if (webView != null) {
            webView.post(this::dispatchStartRefresh);
        }
    }
    /** 结束下拉刷新*/
    private void stopRefresh() {
        if (webView != null) {
            webView.post(this::dispatchStopRefresh);
        }
    }
    /** 开始上拉加载*/
    private void startLoadMore() {
        if (webView != null) {
            webView.post(this::dispatchStartLoadMore);
        }
    }
    /** 结束上拉加载*/
    private void stopLoadMore() {
        if (webView != null) {
            webView.post(this::dispatchStopLoadMore);
        }
    }
    private void dispatchStartRefresh() {
        if (this.callback != null) {
            this.callback.onStartRefresh();
        }
    }
    private void dispatchStopRefresh() {
        if (this.callback != null) {
            this.callback.onStopRefresh();
        }
    }
    private void dispatchStartLoadMore() {
        if (this.callback != null) {
            this.callback.onStartLoadMore();
        }
    }
    private void dispatchStopLoadMore() {
        if (this.callback != null) {
            this.callback.onStopLoadMore();
        }
    }
    /** 获取当前屏幕的旋转方向*/
    private int getOrientation() {
        Log.d("PageManager", "PageManager.getOrientation()");
        // 0 is the fallback used when there is no WebView to read a configuration from.
        if (webView == null) {
            return 0;
        }
        Context context = webView.getContext();
        Resources r = context.getResources();
        return r.getConfiguration().orientation;
    }

    /** 通过RemoteActivity打开指定的URL
     * @param uri uri地址
     * @param options 传参*/
    private void openUrl(String uri, String options) {
        if (this.webView == null) {
            return;
        }
        webView.post(() -> openRemoteActivity(uri, options));
    }

    private void view(String uri, String mime) {
        if (this.webView == null) {
            return;
        }
        webView.post(() -> viewFile(uri, mime));
    }

    /** 查看指定的文件
     * @param fileUri 文件地址
     * @param mime 文件类型*/
    private void viewFile(String fileUri, String mime) {
        if (this.activity == null) {
            return;
        }
        // A missing "uri" key arrives as "", so a view request without a URI does nothing.
        if (fileUri == null || fileUri.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(fileUri);
        String scheme = uri.getScheme();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer app open in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no mime type only the URI is set, so the system picks a viewer from the URI alone.
        // Otherwise the given type narrows the choice, for example "application/pdf".
        if (mime == null || mime.isEmpty()) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mime);
        }
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            // The toast shows the "no app" resource text followed by the URI that could not be
            // opened.
            showToast(this.activity, this.activity.getString(StringRes.noAppToOpen) + fileUri);
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }

    private void postUrl(String url, String params) {
        // The params string is sent as the POST body, encoded with the platform default charset.
        webView.postUrl(url, params.getBytes());
    }

    /** 跳转Activity
     * @param className 需要启动的本地页面的类名
     * @param params 传参
     * @param requestCode 请求码*/
    private void launchForResult(String className, String params, int requestCode) {
        if (className == null) {
            Log.e("PageManager", "launch() className cannot be null");
            return;
        }
        if (webView != null) {
            webView.post(() -> launchActivityForResult(className, params, requestCode));
        }
    }

    /** 启动本地Activity
     * @param activity 需要启动的本地页面的类名
     * @param params 传参
     * @param requestCode 请求码*/
    private void launchActivityForResult(String activity, String params, int requestCode) {
        if (this.activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(this.activity, activity);
        intent.putExtra("params", params);
        try {
            // The JS requestCode is used directly here, unlike capture and pick, which launch with
            // their own fixed codes.
            this.activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            showToast(this.activity, "Activity not found with className: " + activity);
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }

    /** 打开指定的完整URI
     * @param uri 页面地址
     * @param params 传参
     * @param options 窗口配置
     * @param requestCode 请求码*/
    private void openForResult(String uri, String params, String options, int requestCode) {
        if (webView != null) {
            webView.post(() -> openHybridForResult(uri, params, options, requestCode));
        }
    }

    /** 开启托管此页面的Activity*/
    private void openHybridForResult(String uri, String params, String options, int requestCode) {
        if (this.activity == null) {
            return;
        }
        Intent intent = new Intent(this.activity, HybridActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            this.activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            showToast(this.activity, "HybridActivity Not Found");
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }

    /** 打开系统拍照page进行拍照
     * @param mime 指定类型
     * @param edit 是否编辑
     * @param level 级别
     * @param requestCode 请求码
     * @param isCacheStorage  指定存储区域
     * @param permissionTip tip*/
    private void capture(String mime, boolean edit, int level, int requestCode, boolean isCacheStorage,
                         String permissionTip) {
        if (webView == null) {
            return;
        }
        webView.post(() -> openCamera(isCacheStorage, permissionTip, requestCode, level, mime, edit));
    }

    /** 跳转系统相机拍照获取照片
     * @param isCache  是否使用缓存区域
     * @param permissionTip tip
     * @param requestCode 请求码
     * @param mime 指定类型
     * @param level 级别
     * @param edit 是否编辑*/
    private void openCamera(boolean isCache, String permissionTip, int requestCode, int level, String mime,
                            boolean edit) {
        // Both are needed: the activity to launch from and the callback to hold the request state
        // for the result.
        if (this.activity == null || this.callback == null) {
            return;
        }
        String[] perms = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // For example, isCache=true asks only for CAMERA, while false asks for CAMERA,
        // READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE.
        if (isCache) {//缓存区域只需要相机权限
            perms = new String[]{Manifest.permission.CAMERA};
        }
        //权限说明
        if (permissionTip == null || StringUtils.isAnyEmpty(permissionTip)) {
            permissionTip = this.activity.getString(StringRes.permissionTip);
        }
        // If any permission is missing, the request is shown and nothing is launched on this call.
        if (!EasyPermissions.hasPermissions(this.activity, perms)) {
            EasyPermissions.requestPermissions(this.activity, permissionTip,
                    2104, perms);
            return;
        }
        // Storage is checked only after the permissions are granted, even for cache storage.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            showToast(this.activity, this.activity.getString(StringRes.storageNotMounted));
            return;
        }
        int captureCode;
        String action;
        Uri uri;
        //保存处理信息
        this.callback.setRequestCode(requestCode);
        this.callback.setLevel(level);
        this.callback.setCacheStorage(isCache);
        // The mime type is matched by substring, with "image" checked first. For example,
        // "image/jpeg" takes the photo path, which uses 2002 with edit and 2001 without.
        // "video/mp4" uses 2003 and ignores edit and isCache.
        if (mime.contains("image")) {
            //拍照
            if (edit) {
                captureCode = 2002;
            } else {
                captureCode = 2001;
            }
            action = MediaStore.ACTION_IMAGE_CAPTURE;
            uri = MediaUri.createImageUri(this.activity, "Camera", isCache);
        } else if (mime.contains("video")) {
            //录像
            captureCode = 2003;
            action = MediaStore.ACTION_VIDEO_CAPTURE;
            uri = MediaUri.createVideoUri(this.activity, "Camera");
        } else {
            showToast(this.activity, this.activity.getString(StringRes.unsupportedMime));
            return;
        }
        // The output URI is stored so the result handler can find the file the camera app wrote.
        this.callback.setOutputUri(uri);
        // create Intent to take a picture and return control to the calling application
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, true);
        // These flags let the camera app read and write the output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // start the image capture Intent
        try {
            // Launched with the internal capture code; the page's requestCode is kept only on the
            // callback.
            this.activity.startActivityForResult(intent, captureCode);
        } catch (ActivityNotFoundException e) {
            Log.e("PageManager", Log.getStackTraceString(e));
            showToast(this.activity, this.activity.getString(StringRes.cameraNotFound));
        } catch (Exception e) {
            Log.e("PageManager", Log.getStackTraceString(e));
        }
    }

    /** 跳转媒体选择界面选择照片或视频
     * @param mime 指定类型
     * @param multi 是否多选
     * @param edit 是否编辑
     * @param level 级别
     * @param requestCode 请求码
     * @param permissionTip tip*/
    private void pickMedia(String mime, boolean multi, boolean edit, int level, int requestCode,
                           String permissionTip) {
        if (webView == null) {
            return;
        }
        webView.post(() -> openPicker(requestCode, level, permissionTip, mime, multi, edit));
    }

    /** 启动选择图片界面*/
    private void openPicker(int requestCode, int level, String permissionTip, String mime, boolean multi,
                            boolean edit) {
        if (this.activity == null || this.callback == null) {
            return;
        }
        // Unlike openCamera, storage is checked before permissions here.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            showToast(this.activity, this.activity.getString(StringRes.storageNotMounted));
            return;
        }
        // Saved even when a permission request follows and the method returns without launching.
        this.callback.setRequestCode(requestCode);
        this.callback.setLevel(level);
        int code;
        if (!EasyPermissions.hasPermissions(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (permissionTip == null || StringUtils.isAnyEmpty(permissionTip)) {
                permissionTip = this.activity.getString(StringRes.permissionTip);
            }
            EasyPermissions.requestPermissions(this.activity, permissionTip,
                    2103,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return;
        }
        boolean onlyImage = false;
        if (mime.contains("image")) {
            onlyImage = true;
            code = 2007;
        } else if (mime.contains("video")) {
            code = 2008;
        } else {
            if (mime.equalsIgnoreCase("*/*")) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");//无类型限制
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
                // This launch has no try/catch, unlike the other launches in this class.
                this.activity.startActivityForResult(Intent.createChooser(intent, "选择文件"),
                        1999);
            } else {
                showToast(this.activity, this.activity.getString(StringRes.unsupportedMime));
            }
            return;
        }
        // For example, multi=true allows up to 9 items and multi=false allows 1.
        int maxCount = multi ? 9 : 1;
        // These options go into the shared GlobalConfig. Editing is always switched on, and the
        // page's edit flag controls preview instead.
        MediaPickBuilder.getInstance()
                .setImageEnabled(onlyImage)//是否可以选择图片
                .setVideoEnabled(!onlyImage)//是否可以选择视频
                .setMaxCount(maxCount)//最大选择数量
                .setEditable(true)//是否可编辑
                .setCallback(new GlideImageLoader(this.activity))//设置图片加载回调
                .setPreviewEnabled(edit)//是否预览
                .start(this.activity, code);// 启动图片选择器
    }

    /** 显示 Toast
     * @param context 上下文
     * @param content 内容*/
    private void showToast(Context context, String content) {
        // Null context or text is ignored, so callers can pass resource lookups without checking
        // them first.
        if (context == null || content == null) {
            return;
        }
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
        // Shown in the middle of the screen rather than at the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** 触发页面事件回调
     * @param eventName 事件名称
     * @param eventData 回传数据*/
    private void dispatchEvent(String eventName, String eventData) {
        if (this.callback != null) {
            this.callback.onPageEvent(eventName, eventData);
        }
    }
}
