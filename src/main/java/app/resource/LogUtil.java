package app.resource;

import android.util.Log;

/**
 * Debug log of the femas modules; print and log write the same debug line.
 */
public class LogUtil {

    public static void print(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        print(tag, msg);
    }
}
