/*
 * Static helpers that read app metadata, version and label from the package manager, apply the
 * stored language and theme preferences, open a store page, inspect running tasks, debounce taps
 * and probe the runtime environment. The probes feed three public checks: isDeviceRooted combines
 * build tags, su file paths and a which lookup; isFridaHooked combines file, debugger, tracer,
 * process list, memory map and thread name checks; isMonitor asks two library checks. The probes
 * that read files or run commands catch their exceptions and report false, so a failed probe
 * counts as no finding. The only shared mutable state is lastClickTime, used by isFastOperate.
 */
package com.talsaza.femas.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.talsaza.femas.common.manager.FmStorageManager;
import com.snail.antifake.deviceid.AndroidDeviceIMEIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.syvarel.hybridx.utils.DeviceUtil;

import resource.MonitorManager;

public class FmSystemInfoUtil {
    public static final String FEMAS_APP_THEME_DARK = "dark";
    public static final String FEMAS_APP_THEME_LIGHT = "light";
    /**
     * Checked with File.exists only; any one existing path makes hasFridaServerFile true.
     */
    private static final String[] fridaPaths = new String[]{"/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/data/local/tmp/frida"};
    /**
     * These keyword lists must stay lowercase, because containsAny lowercases only the text it
     * searches, not the keywords.
     */
    private static final String[] fridaProcessNames = new String[]{"frida-server", "frida-agent"};
    private static final String[] fridaMapKeywords = new String[]{"libfrida", "frida-agent"};
    private static final String[] fridaThreadNames = new String[]{"gum-js-loop", "gmain", "pool-frida"};
    /**
     * Wall-clock milliseconds of the previous isFastOperate call; 0 until the first call.
     */
    private static long lastClickTime;

    private static boolean hasFridaServerFile() {
        for (String path : fridaPaths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    static boolean isFridaMapLine(String line) {
        return containsAny(line, fridaMapKeywords);
    }

    /**
     * Case-insensitive substring test that returns at the first hit; null or empty input gives
     * false. Locale.US keeps lowercasing independent of the device locale, e.g. a maps line ending
     * in "/LibFrida-gadget.so" lowers to contain "libfrida" and matches.
     */
    private static boolean containsAny(String value, String[] keywords) {
        if (value == null || value.isEmpty()) return false;
        String lower = value.toLowerCase(Locale.US);
        for (String keyword : keywords) {
            if (lower.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * Scans this process's own memory map line by line, so any mapped file path containing a
     * keyword counts; a missing file or a read error gives false.
     */
    private static boolean hasFridaInMaps() {
        File maps = new File("/proc/self/maps");
        if (!maps.isFile()) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(maps))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (isFridaMapLine(line)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    static boolean isFridaProcessLine(String line) {
        return containsAny(line, fridaProcessNames);
    }

    private static boolean hasFridaProcess() {
        Process process = null;
        try {
            // "-A" asks ps for every process on the device; if ps cannot be started, the exception
            // is caught and the result is false.
            process = Runtime.getRuntime().exec(new String[]{"ps", "-A"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isFridaProcessLine(line)) return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The finally block also runs after the early return true, so the child process is
            // destroyed on every path where it was started.
            if (process != null) process.destroy();
        }
        return false;
    }

    static boolean isFridaThreadName(String name) {
        return containsAny(name, fridaThreadNames);
    }

    private static boolean isDebuggerAttached() {
        // Also true while the app is paused waiting for a debugger to attach.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    /**
     * The stored code defaults to "ch"; only "en" in any case selects English, and every other
     * value selects simplified Chinese. The Configuration owned by the resources is changed in
     * place and then pushed with updateConfiguration. The stored code is returned, not the applied
     * locale, so a stored "fr" returns "fr" while Chinese is applied.
     */
    public static String getAndSetAppLanguage(Context context) {
        String language = FmStorageManager.getFmSharedPreferences(context).getString("talsaza_language_type", "ch");
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = "en".equalsIgnoreCase(language) ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return language;
    }

    /**
     * FEMASAPP_APK_CHANNEL wins; APK_CHANNEL is read only when the first is missing or empty, and
     * both absent yield "" through getAppMetaStr's default.
     */
    public static String getApkChannel(Context context) {
        String channel = getAppMetaStr(context, "FEMASAPP_APK_CHANNEL");
        if (TextUtils.isEmpty(channel)) channel = getAppMetaStr(context, "APK_CHANNEL");
        return channel;
    }

    /**
     * Returns the default when the app has no metadata bundle, the key is missing or the lookup
     * throws.
     */
    public static boolean getAppMetaBool(Context context, String key, boolean defaultValue) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData != null ? appInfo.metaData.getBoolean(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Missing bundle, missing key and failure all give 0, so a stored 0 cannot be told apart from
     * an absent key.
     */
    public static int getAppMetaInt(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData != null ? appInfo.metaData.getInt(key) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getAppMetaStr(Context context, String key) {
        return getAppMetaStr(context, key, "");
    }

    /**
     * Each call queries the PackageManager again; nothing is cached.
     */
    public static String getAppMetaStr(Context context, String key, String defaultValue) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData != null ? appInfo.metaData.getString(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Resolves the label through its resource id; when the label is not a resource (labelRes 0),
     * getString throws and "" is returned.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            int labelRes = packageManager.getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * Only the stored value "colorVars1" in any case yields light; an unset or any other value
     * yields dark.
     */
    public static String getAppTheme(Context context) {
        String theme = FmStorageManager.getFmSharedPreferences(context).getString("app_theme", "");
        if ("colorVars1".equalsIgnoreCase(theme)) {
            return FEMAS_APP_THEME_LIGHT;
        }
        return FEMAS_APP_THEME_DARK;
    }

    public static String getDeviceId(Context context) {
        return DeviceUtil.getDeviceId(context);
    }

    /**
     * Stays 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void goAppShop(Context context, String appId, String pkgName) {
        if (TextUtils.isEmpty(appId) || context == null) {
            return;
        }
        try {
            Uri uri = Uri.parse("market://details?id=" + appId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (FmStringUtil.isNotEmpty(pkgName)) {
                intent.setPackage(pkgName);
            }
            // Needed when context is not an Activity, such as an application context, which cannot
            // start an activity into an existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean hasFridaThread() {
        // Each entry under /proc/self/task is one thread of this process, and its status file
        // holds the thread name; a thread without a readable status is skipped.
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks == null) return false;
        for (File task : tasks) {
            File status = new File(task, "status");
            if (!status.isFile()) continue;
            try (BufferedReader reader = new BufferedReader(new FileReader(status))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // only the first "Name:" line of each thread status is checked
                    if (line.startsWith("Name:")) {
                        // Example: "Name:\tgum-js-loop" gives "gum-js-loop" after dropping the
                        // five characters of "Name:" and trimming, which matches.
                        if (isFridaThreadName(line.substring(5).trim())) return true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    private static boolean hasTestKeys() {
        // Build.TAGS contains "test-keys" on builds signed with test keys instead of release keys.
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /**
     * True when some task has more than one activity and both its base and top activities belong
     * to this package; false when the activity service is unavailable.
     */
    public static boolean isAppAlreadyRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M, getAppTasks lists only the tasks owned by this app.
            List<ActivityManager.AppTask> appTasks = am.getAppTasks();
            String pName = context.getPackageName();
            for (ActivityManager.AppTask appTask : appTasks) {
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                if (taskInfo.numActivities <= 1) continue;
                ComponentName baseActivity = taskInfo.baseActivity;
                ComponentName topActivity = taskInfo.topActivity;
                if (baseActivity == null || topActivity == null
                        || !baseActivity.getPackageName().equals(pName)
                        || !topActivity.getPackageName().equals(pName)) continue;
                return true;
            }
            return false;
        }
        //noinspection deprecation
        List<ActivityManager.RunningTaskInfo> taskInfos = am.getRunningTasks(100);
        String pName = context.getPackageName();
        for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
            if (taskInfo.numActivities <= 1) continue;
            ComponentName baseActivity = taskInfo.baseActivity;
            ComponentName topActivity = taskInfo.topActivity;
            if (baseActivity == null || topActivity == null
                    || !baseActivity.getPackageName().equals(pName)
                    || !topActivity.getPackageName().equals(pName)) continue;
            return true;
        }
        return false;
    }

    public static boolean isDeviceRooted() {
        // Short-circuits in this order, so the process for the which lookup is started only when
        // the tag and file checks find nothing.
        return hasTestKeys() || hasSuBinary() || hasSuCommand();
    }

    /**
     * True when fewer than 700 ms have passed since the previous call. The timestamp is stored on
     * every call, fast or not: calls at 1000, 1500 and 2300 ms give false (1000 - 0), true (500)
     * and false (800), and taps every 500 ms keep returning true. synchronized makes the read and
     * store one step across threads.
     */
    public static synchronized boolean isFastOperate() {
        long currentTimeMillis = System.currentTimeMillis();
        long lastTime = lastClickTime;
        boolean fastOperate = currentTimeMillis - lastTime < 700;
        lastClickTime = currentTimeMillis;
        return fastOperate;
    }

    public static boolean isFridaHooked() {
        // Short-circuits left to right, so the cheaper file and /proc checks can decide before ps
        // is spawned.
        return hasFridaServerFile() || isDebuggerAttached() || isTraced()
                || hasFridaProcess() || hasFridaInMaps() || hasFridaThread();
    }

    public static boolean isMainThread() {
        // Compares thread objects, so it works from threads that have no Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isMiUi() {
        // Only the manufacturer string is compared.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMonitor(Context context) {
        // The emulator check runs only when the monitor check returns false.
        return MonitorManager.getInstance().checkMonitor(context.getApplicationContext(), null) || AndroidDeviceIMEIUtil.isRunOnEmulator(context);
    }

    private static boolean hasSuBinary() {
        // Existence alone counts; whether a file is executable is not checked.
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean hasSuCommand() {
        Process process = null;
        try {
            // which prints a path only when su is found on the search path, so any first line
            // means true; if which itself is missing, exec throws and the result is false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (process != null) process.destroy();
        }
    }

    // a non-zero TracerPid means another process is tracing this one
    private static boolean isTraced() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    // "TracerPid:" is 10 characters, so substring(10) starts at the value:
                    // "TracerPid:\t4321" gives 4321 and true, "TracerPid:\t0" gives false, and a
                    // non-numeric value throws into the catch and gives false.
                    return Integer.parseInt(line.substring(10).trim()) != 0;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static void setScreenOn(Activity activity, boolean screenOn) {
        Window window = activity.getWindow();
        if (screenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
