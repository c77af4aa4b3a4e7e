package org.syvarel.hybridx;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a bitmap as a JPEG data URI, in the form ImageEncoder.toDataUri gives.
 */
public class BitmapEncoder {

    static final int QUALITY = 80;

    /**
     * Returns null for a null or recycled bitmap, so JSONObject.put drops the key.
     */
    public static String encode(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
