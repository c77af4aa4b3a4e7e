package com.wellebex.base;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Stand-in for the UFX terminal-info collector (not served by any registry): only the members the
 * app calls. init reads the device's own properties; getSysInfo joins them, getAbnormalType counts
 * the items that could not be read and getDetailError names them.
 */
public class HsSysInfoUtils {
    private static final HsSysInfoUtils INSTANCE = new HsSysInfoUtils();
    private final StringBuilder sysInfo = new StringBuilder();
    private final StringBuilder missing = new StringBuilder();
    private int abnormal;

    public static HsSysInfoUtils getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        sysInfo.setLength(0);
        missing.setLength(0);
        abnormal = 0;
        add("MA", Build.MANUFACTURER);
        add("MO", Build.MODEL);
        add("OS", "Android " + Build.VERSION.RELEASE);
        add("ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private void add(String key, String value) {
        if (value == null || value.isEmpty()) {
            abnormal++;
            missing.append(key).append(' ');
            value = "";
        }
        if (sysInfo.length() > 0) {
            sysInfo.append(';');
        }
        sysInfo.append(key).append('=').append(value);
    }

    public synchronized String getSysInfo() {
        return sysInfo.toString();
    }

    /** Number of items collected, as the completion/version mark. */
    public String getSysInfoCompletion() {
        return "4";
    }

    public synchronized String getAbnormalType() {
        return String.valueOf(abnormal);
    }

    public synchronized String getDetailError() {
        return abnormal == 0 ? "" : "missing: " + missing.toString().trim();
    }
}
