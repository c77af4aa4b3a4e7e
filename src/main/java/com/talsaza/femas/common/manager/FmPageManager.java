package com.talsaza.femas.common.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.talsaza.femas.common.activity.FmHybridActivity;
import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.util.FmContextUtil;
import com.talsaza.femas.common.util.FmStringUtil;

import core.LogUtil;

/**
 * Static helpers for starting pages, forwarding activity results to fragments and setting status
 * bar icon colour.
 */
public class FmPageManager {

    private static final String logTag = FmPageManager.class.getSimpleName();

    /**
     * The constant values are the reverse of their names. Passing FM_STATUS_BAR_STYLE_LIGHT
     * ("dark") turns on the light-status-bar appearance.
     */
    public static final String FM_STATUS_BAR_STYLE_DARK = "light";
    public static final String FM_STATUS_BAR_STYLE_LIGHT = "dark";

    private static void dispatchActivityResult(FragmentActivity fragmentActivity, int requestCode, int resultCode, Intent data) {

        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        // Every top-level fragment gets the result whatever the request code is. A null entry is
        // only logged.
        for (int i = 0; i < fragmentManager.getFragments().size(); i++) {
            Fragment currentFragment = fragmentManager.getFragments().get(i);
            if (currentFragment == null) {
                LogUtil.log(logTag, "Activity result no fragment exists for requestCode: " + requestCode);
            } else {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 处理startActivityForResult里Activity中Fragment回调
     * @param activity 当前Activity
     * @param requestCode 回调编码
     * @param resultCode 是否成功编码
     * @param data 返回数据
     */
    public static void onFragmentActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(activity, requestCode, resultCode, data);
        LogUtil.log(logTag, "onFragmentActivityResult: " + requestCode + " / " + resultCode);
    }

    /**
     * 设置状态栏样式（兼容）
     * @param activity
     * @param style
     */
    public static void onFragmentTopBarSetForegroundStyle(final Activity activity, final String style) {
        onStatusBarSetStyle(activity, style);
    }

    /**
     * 设置状态栏字体样式（自动识别颜色白、黑色）
     * @param activity
     */
    public static void onStatusBarSetStyle(final Activity activity) {

        boolean isLight = FmContextUtil.isLightColor(activity.getWindow().getStatusBarColor());
        // When FmContextUtil judges the bar colour light, the LIGHT style is picked, which
        // requests dark icons.
        String style = isLight ? FM_STATUS_BAR_STYLE_LIGHT : FM_STATUS_BAR_STYLE_DARK;
        onStatusBarSetStyle(activity, style);
    }

    /**
     * 设置状态栏字体样式（设置黑色/白色）
     * @param activity
     * @param style 样式名称： FM_STATUS_BAR_STYLE_DARK / FM_STATUS_BAR_STYLE_LIGHT
     */
    public static void onStatusBarSetStyle(final Activity activity, final String style) {

        int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        uiVisibility |= View.SYSTEM_UI_FLAG_VISIBLE;
        // 设置文字图标颜色（Other flags in Android 6 (API level 23)支持黑色文字图标)
        uiVisibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light flag is cleared first, so only the matching style branch below can turn it
            // back on.
            uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        // 设置状态的字体颜色
        WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        // The comparison ignores case. Null or any other style falls to the else branch.
        if (FM_STATUS_BAR_STYLE_LIGHT.equalsIgnoreCase(style)) {
            // 支持android 6以上黑色
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (null != controller) {
                // The flag bits and the insets controller are both set, so the result does not
                // depend on which one the platform honours.
                controller.setAppearanceLightStatusBars(true);
            }
        } else {
            uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (null != controller) {
                controller.setAppearanceLightStatusBars(false);
            }
        }

        // The collected flags are written back in one call after both branches have run.
        activity.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
    }

    /**
     * 打开Activity（拥有Context）
     * @param context 上下文
     * @param intent 意图
     * @param params intent属性
     * @param options 页面属性配置
     * @return 是否成功
     */
    public static boolean openActivity(Context context, Intent intent, String urlRouter, String params, String options) {

        // The three extras are always put, even when null. Receivers read them by these keys.
        intent.putExtra("uri", urlRouter);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
            // the start throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any start failure, such as an unregistered activity, is reported as false rather
            // than thrown.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开Activity（拥有Context）
     * @param context 上下文
     * @param cls 页面
     * @return 是否成功
     */
    public static boolean openActivity(Context context, Class<?> cls) {
        return openActivity(context, cls, null, null, null);
    }

    /**
     * 打开Activity（拥有Context）
     * @param context 上下文
     * @param cls 页面
     * @param params intent属性
     * @return 是否成功
     */
    public static boolean openActivity(Context context, Class<?> cls, String urlRouter, String params, String options) {

        Intent intent = new Intent(context, cls);

        intent.putExtra("uri", urlRouter);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开Activity（数据回调）（拥有上下文）
     * @param context 上下文
     * @param intent 意图
     * @param urlRouter 路由名称
     * @param params 路由参数信息（事件参数）
     * @param options 页面配置
     * @param requestCode 请求码
     * @return 是否成功
     */
    public static boolean openActivityForResult(Context context, Intent intent, String urlRouter, String params, String options, int requestCode) {

        intent.putExtra("uri", urlRouter);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            // A result can only be delivered to an Activity. Any other context returns false and
            // nothing is started.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开Activity（数据回调）（拥有上下文）
     * @param context 上下文
     * @param cls 类
     * @param requestCode 请求码
     * @return 是否成功
     */
    public static boolean openActivityForResult(Context context, Class<?> cls, int requestCode) {
        return openActivityForResult(context, cls, null, null, null, requestCode);
    }

    /**
     * 打开Activity（数据回调）（拥有上下文）
     * @param context 上下文
     * @param cls 类
     * @param urlRouter 路由名称
     * @param params 路由参数信息（事件参数）
     * @param options 页面配置
     * @param requestCode 请求码
     * @return 是否成功
     */
    public static boolean openActivityForResult(Context context, Class<?> cls, String urlRouter, String params, String options, int requestCode) {

        Intent intent = new Intent(context, cls);

        intent.putExtra("uri", urlRouter);
        intent.putExtra("params", params);
        intent.putExtra("options", options);
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 打开本地H5网页
     * @param context 上下文
     * @param urlRouter 路由名称
     * @param params 路由参数信息（事件参数）
     * @param options 页面配置
     * @return 是否成功
     */
    public static boolean openH5(Context context, String urlRouter, String params, String options) {
        return openActivity(context, FmHybridActivity.class, urlRouter, params, options);
    }

    /**
     * 打开本地H5网页（数据回调）
     * @param context 上下文
     * @param urlRouter 路由名称
     * @param params 路由参数信息（事件参数）
     * @param options 页面配置
     * @return 是否成功
     */
    public static boolean openH5ForResult(Context context, String urlRouter, String params, String options, int requestCode) {
        return openActivityForResult(context, FmHybridActivity.class, urlRouter, params, options, requestCode);
    }

    /**
     * 打开远程H5网页
     * @param context 上下文
     * @param url 网页url
     * @param options 页面配置
     * @return 是否成功
     */
    public static boolean openRemoteH5(Context context, String url, String options) {

        // A URL with no '?' gets a unique query appended, for example "page" becomes
        // "page?<currentTimeMillis>.html". A URL that already has a query is left as is, and null
        // or empty passes through unchanged.
        if (FmStringUtil.isNotEmpty(url) && !url.contains("?")) {
            url = url + "?" + System.currentTimeMillis() + ".html";
        }

        return openActivity(context, FmRemoteActivity.class, url, null, options);
    }

    /**
     * 打开远程H5网页
     * @param context 上下文
     * @param url 网页url
     * @param params 路由参数信息（事件参数）
     * @param options 页面配置
     * @return 是否成功
     */
    public static boolean openRemoteH5(Context context, String url, String params, String options) {

        if (FmStringUtil.isNotEmpty(url) && !url.contains("?")) {
            url = url + "?" + System.currentTimeMillis() + ".html";
        }

        return openActivity(context, FmRemoteActivity.class, url, params, options);
    }

    /**
     * 打开远程H5网页（数据回调）
     * @param context 上下文
     * @param url 网页url
     * @param options 页面配置
     * @param requestCode 请求码
     * @return 是否成功
     */
    @Deprecated
    public static boolean openRemoteH5ForResult(Context context, String url, String options, int requestCode) {

        if (FmStringUtil.isNotEmpty(url) && !url.contains("?")) {
            url = url + "?" + System.currentTimeMillis() + ".html";
        }

        return openActivityForResult(context, FmRemoteActivity.class, url, null, options, requestCode);
    }

    /**
     * 打开远程H5网页（数据回调）
     * @param context 上下文
     * @param url 网页url
     * @param params 路由参数信息（事件参数）
     * @param options 页面配置
     * @param requestCode 请求码
     * @return 是否成功
     */
    public static boolean openRemoteH5ForResult(Context context, String url, String params, String options, int requestCode) {

        if (FmStringUtil.isNotEmpty(url) && !url.contains("?")) {
            url = url + "?" + System.currentTimeMillis() + ".html";
        }

        return openActivityForResult(context, FmRemoteActivity.class, url, params, options, requestCode);
    }
}
