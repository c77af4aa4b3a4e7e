package com.talsaza.femas.common.util;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers: the app's private text files, assets, download targets and local paths.
 */
public class FmFileUtil {

    /**
     * Writes the text to the app's private file of that name, replacing it.
     */
    public static boolean save(Context context, String fileName, String value) {
        if (context == null || FmStringUtil.isNullOrEmpty(fileName) || value == null) {
            return false;
        }
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(value.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the app's private file of that name; "" when it does not exist.
     */
    public static String read(Context context, String fileName) {
        if (context == null || FmStringUtil.isNullOrEmpty(fileName)) {
            return "";
        }
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return "";
        }
        try (InputStream is = new FileInputStream(file)) {
            return readText(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAssetFileContent(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {
            return readText(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The file of that name in the app's external directory of the given type (for example
     * Environment.DIRECTORY_DOWNLOADS), with its folder made; an existing file is replaced.
     */
    public static File setExternalFile(Context context, String dirType, String fileName) throws IOException {
        File dir = context.getExternalFilesDir(dirType);
        if (dir == null) {
            dir = new File(context.getFilesDir(), dirType);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, fileName);
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        return file;
    }

    /**
     * The local file that a path or file:// URL names, or null when there is none.
     */
    public static File getFileFromUrl(Context context, String url) {
        if (FmStringUtil.isNullOrEmpty(url)) {
            return null;
        }
        String path = url;
        if (url.startsWith("file:")) {
            path = Uri.parse(url).getPath();
        }
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? file : null;
    }

    public static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        if (FmStringUtil.isNullOrEmpty(extension)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    private static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toString("UTF-8");
    }
}
