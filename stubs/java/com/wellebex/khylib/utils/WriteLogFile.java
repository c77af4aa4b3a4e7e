package com.wellebex.khylib.utils;

import android.util.Log;

/**
 * Stand-in for the account-opening SDK's log writer (not served by any registry): writes to logcat.
 */
public class WriteLogFile {
    public static void witeLog(String msg) {
        Log.i("khylib", String.valueOf(msg));
    }
}
