package com.apexsoft.deviceinfo.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ApexSoft device-info SDK (not served by any registry): only the members the app
 * calls. It collects the device's own model, maker, OS release and Android id and returns them
 * Base64-encoded as the collect string.
 */
public class DeviceInfo {
    private static DeviceInfo instance;
    private final Context context;

    private DeviceInfo(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    public DeviceResult getInfo(int encryptType, int infoType) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String info = Build.MANUFACTURER + "|" + Build.MODEL + "|Android " + Build.VERSION.RELEASE + "|" + androidId;
        // Code 0 when every item was read, 1 when the Android id is missing.
        int code = androidId == null || androidId.isEmpty() ? 1 : 0;
        String result = Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return new DeviceResult(result, String.valueOf(encryptType + 1), code);
    }
}
