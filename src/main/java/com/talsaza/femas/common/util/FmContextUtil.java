/*
 * Static helpers for pixel sizing, colour brightness and the update APK. downloadApk passes the
 * fixed file name to the fund request layer, and installApk looks for that same name in the app's
 * Downloads folder, so both rely on APK_NAME.
 */
package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.interfaces.FmFundCallBack;

import java.io.File;

/**
 * Context helpers: sizes, colours and the app's own APK update (download and install).
 */
public class FmContextUtil {

    /** 更新包文件名（下载目录内） */
    private static final String APK_NAME = "femas_update.apk";

    public static int dip2px(float dpValue) {
        // Adding 0.5f rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 颜色是否为浅色（亮度过半）
     */
    public static boolean isLightColor(int color) {
        // Weighted channel brightness. White gives darkness 0 and counts as light; pure red gives
        // 1 - 0.299 = 0.701 and counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    /**
     * 下载更新包到下载目录，进度与结果交给监听
     */
    public static void downloadApk(Activity activity, String url, FmFundCallBack.FmDownloadFileListener listener) {
        FmFundRequest.downloadFile(activity, url, APK_NAME, listener);
    }

    public static void installApk(Activity activity) {
        File apk = getApkFile(activity);
        // With no file at the expected path, nothing is launched and the caller is not told.
        if (!apk.isFile()) {
            return;
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".hybridx.provider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the package installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private static File getApkFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, so the path falls
        // back to a Download folder under the internal files directory.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        return new File(dir, APK_NAME);
    }
}
