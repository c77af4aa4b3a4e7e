package com.wellebex.khylib.utils;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the account-opening SDK's FileUtils (not served by any registry). Pictures live
 * under the app's external files folder (its files folder when there is none).
 */
public class FileUtils {
    public static String getStorageDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static void deleteFileByPath(String path) {
        if (path != null) new File(path).delete();
    }

    /** The file's name without its extension: "/a/b/x.jpg" gives "x". */
    public static String getFileNameByPath(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
