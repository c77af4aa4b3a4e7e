package com.sfit.ctp.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the CTP data-collect library (not served by any registry): only the members the app
 * calls. It writes the device's own properties into the caller's buffer.
 */
public class DeviceInfoManager {
    /** Status returned when the terminal type cannot be collected. */
    public static int EXCEPTION_CODE_TERMINAL_TYPE = 6;

    public static int CTP_GetSystemInfo(Context context, byte[] buffer) {
        byte[] info = getCollectInfo(context);
        int n = Math.min(info.length, buffer.length);
        System.arraycopy(info, 0, buffer, 0, n);
        // 0 when everything fitted, the terminal-type code when it had to be cut.
        return n == info.length ? 0 : EXCEPTION_CODE_TERMINAL_TYPE;
    }

    public static String CTP_GetDataCollectApiVersion() {
        return "stand-in 1.0";
    }

    public static byte[] getCollectInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String info = "A@" + Build.MANUFACTURER + "@" + Build.MODEL + "@" + Build.VERSION.RELEASE + "@" + androidId;
        return info.getBytes(StandardCharsets.UTF_8);
    }
}
