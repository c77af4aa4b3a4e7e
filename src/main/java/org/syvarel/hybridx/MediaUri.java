/*
 * Creates a destination Uri for a new photo or video whose name is a prefix plus the current
 * millisecond time, choosing the mechanism by Android version. From Q on it inserts a MediaStore
 * row with a relative path under DCIM. From N up to Q it creates the file first, then either
 * inserts a MediaStore row by absolute path or, for cached images, hands out a FileProvider Uri.
 * Below N it returns a plain file Uri, and the cached flag only has an effect below Q.
 */
package org.syvarel.hybridx;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class MediaUri {

    /**
     * Requests the public DCIM location, never the cache directory.
     */
    public static Uri getImageUri(Context context, String path) {
        return createImageUri(context, path, false);
    }

    public static Uri createImageUri(Context context, String path, boolean cached) {
        Uri uri;
        String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q
            ContentValues values = new ContentValues(5);
            String subpath = Environment.DIRECTORY_DCIM + "/" + path;
            // Path Camera, for example, gives relative_path DCIM/Camera, and the media store
            // places the entry there; this branch creates no file itself.
            values.put("relative_path", subpath);
            values.put("title", filename);
            values.put("_display_name", filename);
            values.put("mime_type", "image/jpg");
            values.put("description", "Captured by HybridX");
            ContentResolver resolver = context.getContentResolver();
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            File file;
            if (cached) {
                // Cached images go to the app's cache directory, where an existing file with the
                // same name is reused rather than recreated, and a creation failure is only
                // printed.
                file = new File(context.getCacheDir(), filename);
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                file = MediaUri.createMediaFile(path, filename);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android N
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                if (cached) {
                    // The authority is the package name plus .hybridx.provider and must match a
                    // FileProvider declared for the app, or getUriForFile throws
                    // IllegalArgumentException.
                    uri = FileProvider.getUriForFile(context, context.getPackageName() + ".hybridx.provider", file);
                } else {
                    ContentResolver resolver = context.getContentResolver();
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } else {
                // Below Android N
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    /**
     * Builds DCIM/path on shared storage, creates missing directories and replaces any file of the
     * same name with a new empty one. It returns the File even when creation failed, after logging
     * the IOException.
     */
    private static File createMediaFile(String path, String filename) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
        File file = new File(dir, filename);
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                // noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            // noinspection ResultOfMethodCallIgnored
            file.createNewFile();
        } catch (IOException e) {
            Log.e("MediaHelper", "Create Media File Failed: ", e);
        }
        return file;
    }

    /**
     * Follows the same version branches as the image path but has no cache option, writing an MP4
     * under DCIM/path through the video MediaStore table.
     */
    public static Uri createVideoUri(Context context, String path) {
        Uri uri;
        String filename = "VDO_" + System.currentTimeMillis() + ".mp4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q
            ContentValues values = new ContentValues(5);
            String subpath = Environment.DIRECTORY_DCIM + "/" + path;
            values.put("relative_path", subpath);
            values.put("title", filename);
            values.put("_display_name", filename);
            values.put("mime_type", "video/mp4");
            values.put("description", "Captured by HybridX");
            ContentResolver resolver = context.getContentResolver();
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            File file = MediaUri.createMediaFile(path, filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android N
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                ContentResolver resolver = context.getContentResolver();
                uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Below Android N
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }
}
