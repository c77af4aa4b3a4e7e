/*
 * Handles file actions from the hybrid page. Action 1001 downloads a URL, either through an
 * external viewer or through the system DownloadManager. Action 1002 opens the system picker for
 * any file type, and 1003 hands the request to a fresh UploadPlugin. Requests are JSON strings
 * parsed on each call, results go back through the PluginContext callback, and nothing is kept
 * between calls.
 */
package com.talsaza.femas.common.plugin;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import pluginsupport.PluginSyncHelper;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class FMFilePlugin implements INativePlugin {

    @Override
    public void execute(PluginContext context, String action, String request) {
        switch (action) {
            case "1001": // download
                JSONObject jsonObject = FmGsonUtil.fromJson(request);
                // Each key falls back to an alias when absent, so a request may send either
                // downloadUrl or url, and either fileName or title.
                String downloadUrl = jsonObject.optString("downloadUrl", jsonObject.optString("url"));
                String fileName = jsonObject.optString("fileName", jsonObject.optString("title"));
                // Any value other than browser, compared without case, takes the DownloadManager
                // path.
                String downloadAction = jsonObject.optString("downloadAction", "browser");
                if (FmStringUtil.isNullOrEmpty(downloadUrl)) {
                    context.callback(false, "下载链接为空");
                    return;
                }
                // Browser mode needs no file name and sends no callback on success; a launch
                // failure is only printed.
                if (downloadAction.equalsIgnoreCase("browser")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(downloadUrl));
                    try {
                        context.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The name is required here because downloadFile uses it both as the
                    // notification title and as the file name in the public Downloads folder.
                    if (FmStringUtil.isNullOrEmpty(fileName)) {
                        context.callback(false, "下载文件名称为空");
                        return;
                    }
                    downloadFile(context.getActivity(), downloadUrl, fileName);
                }
                break;
            case "1002": // 文件选择
                // The picked file comes back through the activity result under request code 1002,
                // not through the plugin callback.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*"); // 设置文件类型，这里假设可以选择任何类型的文件
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                JSONObject paramsObj = FmGsonUtil.fromJson(request); // json解析
                // multi defaults to false, so a request without it allows a single selection.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, paramsObj.optBoolean("multi", false));
                context.getActivity().startActivityForResult(Intent.createChooser(intent, "选择文件"), 1002);
                break;
            case "1003": // 文件上传
                // UploadPlugin works only from the request, so passing action 1003 along does not
                // change what it does.
                UploadPlugin uploadPlugin = new UploadPlugin();
                uploadPlugin.execute(context, action, request);
                break;
            default:
                break;
        }
    }

    @Override
    public String executeSync(PluginContext pluginContext, String action, String params) {
        return PluginSyncHelper.invoke(this, pluginContext, action, params);
    }

    @Override
    public void destroy() {

    }

    /**
     * Enqueues without waiting: the system shows progress and a completion notification, and the
     * returned download id is discarded, so no callback reports the outcome.
     */
    private void downloadFile(Activity context, String url, String fileName) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDescription("下载中...");
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        dm.enqueue(request);
    }

}
