/*
 * Collects device information for supervision reporting through one of several collector
 * libraries, chosen by a type string, and hands the result to a caller's listener. A process-wide
 * singleton built on the application context keeps weak references to a result listener and an
 * optional permission listener; when the permission listener is set, it takes over permission
 * checks and requests. getDeepInfo can first check the combined phone and network permissions,
 * then stores the result listener and picks a collector. Each collector ends in dispatchDeepInfo,
 * which adds IP and MAC, notifies both listeners and records an event. The "apex" and "ufx" paths
 * finish on the calling thread, while the fallback path uses an AsyncTask.
 */
package com.talsaza.femas.deep.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import res.PermissionStrings;

import com.apexsoft.deviceinfo.library.DeviceInfo;
import com.apexsoft.deviceinfo.library.DeviceResult;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;
import com.talsaza.femas.deep.bean.DeepSupervise;
import com.talsaza.femas.deep.util.MacUtil;
import com.wellebex.base.HsSysInfoUtils;
import com.sfit.ctp.info.DeviceInfoManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.syvarel.deepsupervise.IpAddressUtil;
import org.syvarel.deepsupervise.UserApi;

/**
 * 深度监管工具类
 */
public class FemasDeepApi {
    private static final String logTag = FemasDeepApi.class.getSimpleName();
    /**
     * Volatile is required for the double-checked locking in getInstance, so that no thread sees a
     * partly built instance.
     */
    private static volatile FemasDeepApi instance = null;

    /**
     * 所有权限都有效
     */
    public static final byte HAS_ALL_PERMISSIONS = 0;
    /**
     * 验证没有手机权限
     */
    public static final byte NO_PHONE_PERMISSIONS = 1;
    /**
     * 验证没有网络权限
     */
    public static final byte NO_LOCATION_PERMISSIONS = 2;
    /**
     * 没有所有权限
     */
    public static final byte NO_ALL_PERMISSIONS = 3;

    /**
     * Holding the application context rather than the caller's Activity keeps the long-lived
     * singleton from pinning an Activity.
     */
    private final Context appContext;
    /**
     * Replaced on every getDeepInfo call that passes the permission check. If the caller drops its
     * own reference, the result is silently lost. An overlapping call can replace it before an
     * earlier collection finishes, so that result then reaches the newer listener.
     */
    private WeakReference<IFmDeepListener> listenerRef;
    private WeakReference<IFmDeepPermissionListener> permissionListenerRef;

    private FemasDeepApi(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static FemasDeepApi getInstance(Context context) {
        if (instance == null) {
            synchronized (FemasDeepApi.class) {
                if (instance == null) {
                    instance = new FemasDeepApi(context);
                }
            }
        }
        return instance;
    }

    /**
     * 验证手机和网络访问权限
     */
    public byte checkPermissions(Activity activity) {
        String[] phonePermissions = getPhonePermissions();
        String[] networkPermissions = getNetworkPermissions();
        boolean hasPhoneP = hasPermissions(activity, phonePermissions);
        boolean hasNetworkP = hasPermissions(activity, networkPermissions);
        // Missing both sets gives NO_ALL_PERMISSIONS (3), missing only phone gives 1, missing only
        // the network/location set gives 2, and otherwise 0.
        if (!hasPhoneP && !hasNetworkP) {
            return NO_ALL_PERMISSIONS;
        } else {
            if (!hasPhoneP) {
                return NO_PHONE_PERMISSIONS;
            } else if (!hasNetworkP) {
                return NO_LOCATION_PERMISSIONS;
            } else {
                return HAS_ALL_PERMISSIONS;
            }
        }
    }

    private String[] getAllPermissions() {
        String[] phonePermissions = getPhonePermissions();
        String[] networkPermissions = getNetworkPermissions();
        // Phone permissions come first. On API 30 and above that is 2 phone plus 4 network
        // entries, 6 in total, with the network entries copied in at index 2.
        String[] allPermissions = Arrays.copyOf(phonePermissions, phonePermissions.length + networkPermissions.length);
        System.arraycopy(networkPermissions, 0, allPermissions, phonePermissions.length, networkPermissions.length);
        return allPermissions;
    }

    /**
     * A registered permission listener fully replaces the built-in helper check.
     */
    private boolean hasPermissions(Activity activity, String[] permissions) {
        IFmDeepPermissionListener listener = null;
        if (permissionListenerRef != null) {
            listener = permissionListenerRef.get();
        }
        if (listener != null) {
            return listener.hasPermissions(activity, permissions);
        } else {
            return FmPermissionHelper.hasPermissions(activity, permissions);
        }
    }

    /**
     * 获取深度监管信息
     *
     * @param type 432、411：Apex采集，111：femas采集，311、312、ufx：恒生UFX采集，其他：CTP采集
     * @param callBack 获取深度监管信息回调接口
     */
    public void getDeepInfo(Activity activity, String type, IFmDeepListener callBack) {
        getDeepInfo(true, activity, type, callBack);
    }

    /**
     * 获取深度监管信息
     *
     * @param forcePermission 是否检查权限，传true时权限没拿全会申请权限并回调错误“noPermissions”
     * @param activity{Activity}      必需
     * @param type            432、411：Apex采集，111：femas采集，311、312、ufx：恒生UFX采集，其他：CTP采集
     * @param callBack        获取深度监管信息回调接口
     */
    public void getDeepInfo(boolean forcePermission, Activity activity, String type, IFmDeepListener callBack) {
        // When the check fails, the listener is not stored, and the callback gets false with
        // "noPermissions" before collection starts.
        if (forcePermission) {
            if (!hasPermissions(activity, getAllPermissions())) {
                requestPermissions(activity);
                if (callBack != null) {
                    callBack.callBack(false, "noPermissions", null);
                }
                return;
            }
        }
        listenerRef = new WeakReference<>(callBack);
        // The literals sit on the left, so a null type matches no branch and falls through to the
        // CTP task.
        if ("432".equals(type) || "411".equals(type)) {
            collectApexInfo();
        } else if ("111".equals(type)) {
            collectFemasInfo();
        } else if ("311".equals(type) || "312".equals(type) || "ufx".equalsIgnoreCase(type)) {
            collectUfxInfo();
        } else {
            // 其他类型走CTP采集
            new CollectInfoTask().execute();
        }
    }

    /**
     * 获取版本信息
     *
     * @return json串{"versionName", "buildTime", "buildType"}
     */
    public JSONObject getVersionInfo() {
        // The keys and values here are fixed strings, so the JSONException branch is not expected
        // to run.
        JSONObject json = new JSONObject();
        try {
            json.put("versionName", "1.7.2");
            json.put("buildTime", "2026.08.04 15:33:20");
            json.put("buildType", "prod");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    private void collectApexInfo() {
        String log = "ApexSoft";
        DeviceResult deviceResult = DeviceInfo.getInstance(appContext).getInfo(0, 0);
        // This runs synchronously, so the listener is called before getDeepInfo returns.
        reportSupervise(deviceResult.getResult(), deviceResult.getRsaVersion(), deviceResult.getCode(), "apex");
        Log.d(logTag, log);
    }

    private void collectFemasInfo() {
        boolean isProduct = true;
        String log = "Femas / isProduct:" + isProduct;
        // Only onCompleted reports, and onPrepared is ignored. No key version is passed, so the
        // report carries null for it.
        UserApi.getInstance(appContext).cffexit_staticGetSystemInfo(isProduct, new UserApi.Listener() {

            @Override
            public void onPrepared(int code, String result) {
            }

            @Override
            public void onCompleted(int code, String result) {
                reportSupervise(result, null, code, "femas");
                Log.d(logTag, log);
            }
        });
    }

    private void collectUfxInfo() {
        // init must come before the getters below, which read from the initialized instance.
        HsSysInfoUtils.getInstance().init(appContext);
        String sysInfo = HsSysInfoUtils.getInstance().getSysInfo();
        String sysInfoCompletion = HsSysInfoUtils.getInstance().getSysInfoCompletion();
        // parseInt throws if the abnormal type is not a decimal integer, and no catch surrounds it
        // here.
        int abnormalType = Integer.parseInt(HsSysInfoUtils.getInstance().getAbnormalType());
        // A positive abnormal type only adds a log of the detail error; the info is still reported
        // with that type as its code.
        if (abnormalType > 0) {
            String error = HsSysInfoUtils.getInstance().getDetailError();
            Log.d(logTag, "getUfxInfo: " + error);
        }
        reportSupervise(sysInfo, sysInfoCompletion, abnormalType, "ufx");

        Log.d(logTag, "UFX");
    }

    private void reportSupervise(String result, String rsaVersion, int code, String type) {
        // Shared by the apex, femas and ufx paths. The CTP task builds its DeepSupervise itself
        // and calls dispatchDeepInfo directly.
        DeepSupervise deepSupervise = new DeepSupervise(result);
        deepSupervise.setKeyVersion(rsaVersion);
        deepSupervise.setCode(code);
        deepSupervise.setType(type);
        dispatchDeepInfo(deepSupervise);
    }

    private void dispatchDeepInfo(DeepSupervise deepSupervise) {
        final String getMacAddress = "getMacAddress";

        // The map goes to MacUtil before "ip" and the MAC entry are added, so those two keys win
        // if the same keys are already present.
        HashMap<String, Object> map = new HashMap<>();
        String ip = IpAddressUtil.getLocalIpAddress(appContext);
        String mac = MacUtil.getMacAddress(appContext, ip, map);
        deepSupervise.setIp(ip);
        deepSupervise.setMac(mac);

        // The result listener is notified before the permission listener's onCollectFinished, and
        // both run before the event is recorded.
        if (listenerRef != null) {
            IFmDeepListener listener = listenerRef.get();
            if (listener != null) {
                listener.callBack(true, null, deepSupervise);
            }
        }
        if (permissionListenerRef != null) {
            IFmDeepPermissionListener listener = permissionListenerRef.get();
            if (listener != null) {
                listener.onCollectFinished();
            }
        }
        map.put("ip", ip);
        map.put(getMacAddress, mac);
        // The event name is the same string as the map key that holds the MAC.
        FemasBaseApi.getInstance().recordEvent(appContext, getMacAddress, map);
        Log.d(logTag, "callBackDeepInfo: " + FmGsonUtil.toJson(deepSupervise));
    }

    /**
     * @return 手机相关权限
     */
    private String[] getPhonePermissions() {
        String[] phonePermissions;
        // READ_PHONE_NUMBERS is requested only from API 30 (R) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            phonePermissions = new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE};
        } else {
            phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        }
        return phonePermissions;
    }

    /**
     * @return 网络和定位相关权限
     */
    private String[] getNetworkPermissions() {
        return new String[]{
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
    }

    /**
     * 申请权限
     *
     * @param activity 当前Activity
     */
    public void requestPermissions(Activity activity) {
        String[] permissions = getAllPermissions();
        IFmDeepPermissionListener listener = null;
        if (permissionListenerRef != null) {
            listener = permissionListenerRef.get();
        }
        // A registered listener handles the whole request; no strings are loaded and no dialogs
        // are shown here.
        if (listener != null) {
            listener.requestPermissions(activity, permissions);
            Log.d(logTag, "listener.requestPermissions: return");
            return;
        }
        String settings = activity.getString(PermissionStrings.fm_deep_permissions_grant_settings_toast);
        String cancel = activity.getString(PermissionStrings.fm_deep_permissions_grant_toast);
        String phone = activity.getString(PermissionStrings.fm_deep_permissions_grant_phone_toast);
        String location = activity.getString(PermissionStrings.fm_deep_permissions_grant_location_toast);

        byte checkPermissions = checkPermissions(activity);
        // AppCompatActivity 下优先使用已存在的权限 Fragment 发起申请
        Object obj = activity;
        // When a fragment with this tag exists, it makes the request instead of the Activity, so
        // results go to that fragment. Otherwise the Activity is used.
        if (activity instanceof AppCompatActivity) {
            FragmentManager supportFragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
            Fragment fragmentByTag = supportFragmentManager.findFragmentByTag("ZhongjinApplet_Compat_Permissions_Fragment");
            if (fragmentByTag != null) {
                Log.d(logTag, "fragmentByTag requestPermissions: " + fragmentByTag);
                obj = fragmentByTag;
            }
            Log.d(logTag, "fragmentByTag is null");
        }

        // Network/location requests pair the location text with the cancel text, while phone
        // requests pair the phone text with the settings text.
        switch (checkPermissions) {
            case HAS_ALL_PERMISSIONS:
                // 都有
                return;
            case NO_LOCATION_PERMISSIONS:
                // 没有网络
                FmPermissionHelper.requestForcePermissions(obj, getNetworkPermissions(), location, cancel, null);
                break;
            case NO_PHONE_PERMISSIONS:
                // 没有电话
                FmPermissionHelper.requestForcePermissions(obj, getPhonePermissions(), phone, settings, null);
                break;
            case NO_ALL_PERMISSIONS:
                // 两者都没有
                final Object requester = obj;
                // With both sets missing, the phone request starts only from the network request's
                // callback, so the two prompts come one after the other.
                FmPermissionHelper.requestForcePermissions(requester, getNetworkPermissions(), location, cancel, new FmPermissionHelper.OnPermissionListener() {
                    @Override
                    public void callBack() {
                        FmPermissionHelper.requestForcePermissions(requester, getPhonePermissions(), phone, settings, null);
                    }
                });
                break;
        }
        Log.d(logTag, "activity requestPermissions: " + activity);
    }

    public void setPermissionListener(IFmDeepPermissionListener listener) {
        // Held weakly like the result listener, so the caller must keep its own reference; passing
        // null turns delegation off.
        permissionListenerRef = new WeakReference<>(listener);
    }

    /**
     * As an inner class, each task holds the singleton, which only keeps the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private class CollectInfoTask extends AsyncTask<Void, Void, DeepSupervise> {

        @Override
        protected DeepSupervise doInBackground(Void... voids) {
            // Runs off the main thread; the result goes to onPostExecute.
            return collectCtpInfo(appContext);
        }

        @Override
        protected void onPostExecute(DeepSupervise result) {
            // onPostExecute runs on the main thread, so listeners on this path are called there.
            dispatchDeepInfo(result);
            String log = "CTP";

            log += " " + result.getKeyVersion();

            Log.d(logTag, log);
        }

        // CTP
        private DeepSupervise collectCtpInfo(Context context) {
            DeepSupervise deepSupervise;
            try {
                // A fixed 265-byte buffer that the native call fills.
                byte[] info = new byte[256 + 9];
                // CTP采集状态码，取native返回的错误码
                int code = DeviceInfoManager.EXCEPTION_CODE_TERMINAL_TYPE;
                Method getSystemInfo = DeviceInfoManager.class.getMethod("CTP_GetSystemInfo", Context.class, byte[].class);
                code = (Integer) getSystemInfo.invoke(null, context, info);

                // With Base64.NO_WRAP the output is one line with no line breaks. The
                // whole buffer is encoded regardless of how much the call filled.
                String desString = Base64.encodeToString(info, Base64.NO_WRAP);
                // The full 265-byte buffer always encodes to 356 Base64 characters.
                deepSupervise = new DeepSupervise(desString);
                deepSupervise.setCode(code);

                // If this lookup or call throws, everything built above is thrown away and rebuilt
                // from the fallback.
                Method getVersion = DeviceInfoManager.class.getMethod("CTP_GetDataCollectApiVersion");
                deepSupervise.setKeyVersion((String) getVersion.invoke(null));

            } catch (Exception ex) {
                // Any exception above lands here: the info comes from getCollectInfo, the code is
                // 0, and no key version is set.
                byte[] entity = DeviceInfoManager.getCollectInfo(context);

                String desString = Base64.encodeToString(entity, Base64.NO_WRAP);
                deepSupervise = new DeepSupervise(desString);
                deepSupervise.setCode(0);
            }
            // Set after the try/catch, so both the reflective path and the fallback are tagged
            // "ctp".
            deepSupervise.setType("ctp");
            return deepSupervise;
        }
    }
}
