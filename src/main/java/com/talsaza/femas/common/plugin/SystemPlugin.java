/*
 * Dispatches system-level actions from the page by code: APK download and install, location
 * permission check, screen-capture blocking, opening URLs and settings, and saving a Base64 image.
 * It also keeps the screen on, opens the app store for updates, exits the app, returns device
 * info, switches language and closes the page. Every action works on the activity from the
 * PluginContext, and no state is kept between calls. Some actions answer through context.callback,
 * others act silently, and unknown codes are ignored.
 */
package com.talsaza.femas.common.plugin;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmDeviceInfo;
import com.talsaza.femas.common.interfaces.FmFundCallBack;
import com.talsaza.femas.common.util.Base64BitmapUtil;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

import pluginsupport.PluginSyncHelper;

import java.util.Locale;

import org.syvarel.hybridx.StringRes;
import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import pub.devrel.easypermissions.EasyPermissions;

import app.resource.LogUtil;

public class SystemPlugin implements INativePlugin {
    private static final String TAG = SystemPlugin.class.getSimpleName();
    @Override
    public void execute(PluginContext context, String action, String request) {
        LogUtil.print(TAG, "execute: " + action);
        switch (action) {
            case "1001": // apk更新下载
                // Repeated taps that isFastOperate flags as too fast are dropped with no callback.
                if (FmSystemInfoUtil.isFastOperate()) {
                    return;
                }
                // request is passed unchanged to downloadApk. Progress is sent back as a string on
                // each update, and install starts as soon as the file finishes.
                FmContextUtil.downloadApk(context.getActivity(), request, new FmFundCallBack.FmDownloadFileListener() {

                    @Override
                    public void onFinished(String fileStr) {
                        FmContextUtil.installApk(context.getActivity());
                    }

                    @Override
                    public void onProgress(int progress, long currentBytes, long totalBytes) {
                        context.callback(true, String.valueOf(progress));
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        context.callback(false, "文件下载失败");
                    }
                });
                break;
            case "1002":
                // 安装新apk
                FmContextUtil.installApk(context.getActivity());
                break;
            case "1003":
                final String[] permissionArray = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                // Granted permissions report true. Otherwise the system request is shown and false
                // is returned at once, without waiting for the user's answer, so the page must ask
                // again to learn the result.
                if (EasyPermissions.hasPermissions(context.getActivity(), permissionArray)) {
                    context.callback(true, null);
                } else {
                    EasyPermissions.requestPermissions(context.getActivity(),
                            context.getActivity().getString(StringRes.location_permission_rationale),
                            1, permissionArray);
                    context.callback(false, null);
                }
                break;
            case "1005": // 防录屏
                // Only the exact string false lifts FLAG_SECURE; any other request, including null
                // or true, sets it and blocks screenshots and recording of this window.
                boolean allowCapture = "false".equals(request);
                Window window = context.getActivity().getWindow();
                if (allowCapture) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                break;
            case "1006":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                Uri uri = Uri.parse(request);
                intent.setData(uri);
                context.getActivity().startActivity(intent);
                break;
            case "1007": // 保存图片到相册
                Base64BitmapUtil.saveImageToGallery(context.getActivity(),request);
                break;
            case "1009":
                // 设置屏幕常亮
                boolean isStart = "true".equalsIgnoreCase(request);
                FmSystemInfoUtil.setScreenOn(context.getActivity(), isStart);
                break;
            case "1010": // 去应用商店更新app
                FmSystemInfoUtil.goAppShop(context.getActivity(),
                        FmStringUtil.isNullOrEmpty(request) ? context.getActivity().getPackageName() : request, "");
                break;
            case "1011": // 关闭应用
                FemasBaseApi.getInstance().killApp();
                break;
            case "1012": // 获取设备信息
                context.callback(true, FmGsonUtil.toJson(new FmDeviceInfo.Builder()
                        .screenName(context.getActivity().getLocalClassName())
                        .title(context.getActivity().getTitle() + "")
                        .build()));
                break;
            case "1013": // 切换 更新语言
                if (FmStringUtil.isNullOrEmpty(request)) { return; }
                Resources resources = context.getActivity().getResources();
                DisplayMetrics dm = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                // Only en and ch change the locale; any other non-empty value reapplies the
                // current configuration unchanged.
                if ("en".equals(request)) {
                    config.locale = Locale.ENGLISH;
                } else if ("ch".equals(request)) {
                    config.locale = Locale.SIMPLIFIED_CHINESE;
                }
                resources.updateConfiguration(config, dm);
                break;
            case "1014": // 关闭当前页面销毁
                context.getActivity().finish();
                break;
            case "1015": // 打开系统设置界面
                try {
                    // 尝试打开应用的详细设置页面
                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSettingsIntent.setData(Uri.fromParts("package", context.getActivity().getPackageName(), null));
                    if (appSettingsIntent.resolveActivity(context.getActivity().getPackageManager()) != null) {
                        context.getActivity().startActivity(appSettingsIntent);
                        return;
                    }
                    // 如果上面的方法失败，尝试备用方法
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    if (settingsIntent.resolveActivity(context.getActivity().getPackageManager()) != null) {
                        context.getActivity().startActivity(settingsIntent);
                        return;
                    }
                    // 如果所有方法都失败，记录错误
                    Log.e("Settings", "找不到设置页面");
                } catch (Exception e) {
                    Log.e("Settings", "打开应用设置时出错", e);
                }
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
        LogUtil.print(TAG, "SystemPlugin destroy.");
    }
}
