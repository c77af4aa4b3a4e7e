/*
 * Turns a Base64 string, with or without a data URL prefix, into a Bitmap and writes it as a PNG
 * into the shared image collection through MediaStore. saveImageToGallery is the only public
 * method, and it reports success as a boolean instead of throwing.
 */
package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.OutputStream;

/**
 * base64 图片保存到相册
 */
public class Base64BitmapUtil {

    private static Bitmap base64ToBitmap(String base64) {
        if (FmStringUtil.isNullOrEmpty(base64)) {
            return null;
        }
        // 去掉 data:image/png;base64, 前缀
        int comma = base64.indexOf(',');
        // Only a data: URL has its prefix cut: "data:image/png;base64,XYZ" becomes "XYZ". Plain
        // Base64 has no comma and passes unchanged.
        if (base64.startsWith("data:") && comma > 0) {
            base64 = base64.substring(comma + 1);
        }
        try {
            // Malformed Base64 throws and yields null, and bytes that are not an image make
            // decodeByteArray return null, so callers see a single failure value.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveImageToGallery(Activity activity, String base64) {
        Bitmap bitmap = base64ToBitmap(base64);
        if (activity == null || bitmap == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // The timestamp keeps repeated saves from sharing a display name. The type is fixed to PNG
        // to match the compress format below.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        try {
            // The row is inserted first to get a content URI to stream into; a null URI means the
            // row was not created.
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                // Quality 100 is ignored for lossless PNG. The result is false when the stream
                // cannot be opened or compression fails.
                return os != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        } catch (Exception e) {
            Log.e("Base64BitmapUtil", "saveImageToGallery: " + e.getMessage());
            return false;
        }
    }
}
