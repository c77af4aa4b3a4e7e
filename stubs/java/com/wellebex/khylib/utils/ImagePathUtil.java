package com.wellebex.khylib.utils;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the account-opening SDK's ImagePathUtil (not served by any registry): a file path
 * for a picked image. A content Uri is copied into the cache folder as a .jpg file.
 */
public class ImagePathUtil {
    public static String getImageAbsolutePath(Activity activity, Uri uri) throws Exception {
        if (uri == null) return "";
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return file.getAbsolutePath();
    }
}
