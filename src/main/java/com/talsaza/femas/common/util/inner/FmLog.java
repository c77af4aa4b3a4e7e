package com.talsaza.femas.common.util.inner;

import android.util.Log;

/**
 * Log of the femas inner modules.
 */
public class FmLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
