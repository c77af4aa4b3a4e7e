/*
 * Uploads local files as multipart form data to a URL given in a JSON request. execute validates
 * the request and asks for storage permissions. Once they are granted, it builds a map of request
 * bodies from the listed files and enqueues the upload through FemasBaseApi. The map is created
 * per call and emptied after the response arrives. The page gets the server response as JSON text,
 * or an error message, through context.callback.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.UploadBean;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.common.util.FmStringUtil;

import pluginsupport.PluginSyncHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.ZipUtil;
import org.syvarel.hybridx.plugin.PluginContext;

import retrofit2.Call;

import app.resource.StringRes;

public class UploadPlugin implements INativePlugin {
    @Override
    public void execute(final PluginContext context, String action, String request) {
        Log.d("UploadPlugin", "execute: " + request);
        final UploadBean uploadBean = FmGsonUtil.fromJson(request, UploadBean.class);
        if (null == uploadBean) {
            context.callback(false, "参数错误或不完整");
            return;
        }
        // uploadUrl wins; url is used only when uploadUrl is null or empty.
        String url = uploadBean.getUploadUrl();
        if (FmStringUtil.isNullOrEmpty(url)) {
            url = uploadBean.getUrl();
        }
        final String uploadUrl = url;
        final List<UploadBean.FileItem> fileItemList = uploadBean.getFileList();
        // An empty URL or a missing or empty file list fails early, before any permission prompt.
        if (FmStringUtil.isNullOrEmpty(uploadUrl) || null == fileItemList || fileItemList.size() == 0) {
            context.callback(false, "参数错误或不完整");
            return;
        }
        final Map<String, RequestBody> params = new HashMap<>();
        FmPermissionHelper.requestForcePermissions(context.getActivity(), new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                context.getActivity().getString(StringRes.storage_permission_rationale), new FmPermissionHelper.PermissionInterface() {
            @Override
            public void requestSuccess() {
                for (UploadBean.FileItem item : fileItemList) {
                    File file = new File(item.getPath());
                    // Files that are missing, or that lie outside both the cache directory and
                    // external storage, are skipped without a callback; if all are skipped the
                    // upload is still sent with an empty map.
                    if (file.exists() && isUploadable(context.getActivity(), file)) {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                        // The item name is the form key, falling back to the file name; a repeated
                        // key replaces the earlier file in the map.
                        String key = item.getName();
                        if (FmStringUtil.isNullOrEmpty(key)) {
                            key = file.getName();
                        }
                        params.put(key, requestBody);
                    }
                }
                Call<HashMap<String,Object>> call = FemasBaseApi.getInstance().uploadFiles(uploadUrl, params);
                FemasBaseApi.getInstance().callEnqueue(call, new FmFundCallBack<HashMap<String, Object>>() {
                    @Override
                    public void onFailure(Call<HashMap<String, Object>> call, Throwable t) {
                        context.callback(false, "文件上传失败");
                        clearParams();
                    }

                    @Override
                    public void onSuccess(Call<HashMap<String, Object>> call, HashMap<String, Object> response) {
                        try {
                            // The response map is turned into JSON text; if that throws, success
                            // is still reported with a fixed message.
                            context.callback(true, new JSONObject(response).toString());
                        } catch (Exception e) {
                            context.callback(true, "文件上传，后台解析失败");
                        }
                        clearParams();
                    }
                });
            }

            @Override
            public void requestFailed(String str) {
                // Passes the permission helper's message straight to the page.
                context.callback(false, str);
            }

            private void clearParams() {
                if (!params.isEmpty()) {
                    params.clear();
                }
            }
        });
    }

    /** A page sends files from the app's cache or from shared storage, never from the app's own data. */
    private static boolean isUploadable(Context context, File file) {
        // Checks the cache directory first, then the external storage root.
        return ZipUtil.isInsideDir(file, context.getCacheDir())
                || ZipUtil.isInsideDir(file, Environment.getExternalStorageDirectory());
    }

    @Override
    public String executeSync(PluginContext pluginContext, String action, String params) {
        return PluginSyncHelper.invoke(this, pluginContext, action, params);
    }

    @Override
    public void destroy() {
        Log.d("UploadPlugin", "destory.");
    }
}
