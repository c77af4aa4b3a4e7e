package com.snail.antifake.deviceid;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Stand-in for the emulator check of the antifake library (not served by any registry). It
 * answers from the device itself: the QEMU kernel property, the emulator hardware names and the
 * QEMU device files that only an emulator has.
 */
public class AndroidDeviceIMEIUtil {

    public static boolean isRunOnEmulator(Context context) {
        if ("1".equals(systemProperty("ro.kernel.qemu")) || "1".equals(systemProperty("ro.boot.qemu"))) {
            return true;
        }
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        if (hardware.contains("goldfish") || hardware.contains("ranchu")) {
            return true;
        }
        return new File("/dev/qemu_pipe").exists() || new File("/dev/socket/qemud").exists();
    }

    private static String systemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
