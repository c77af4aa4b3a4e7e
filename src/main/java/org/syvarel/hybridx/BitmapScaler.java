package org.syvarel.hybridx;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Scales a bitmap down so that its long side is at most maxSide and its JPEG, at the quality
 * BitmapEncoder uses, is at most maxBytes. The source is never recycled here.
 */
public class BitmapScaler {

    public static Bitmap scale(Bitmap src, int maxSide, int maxBytes) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        float ratio = Math.min(1f, (float) maxSide / Math.max(src.getWidth(), src.getHeight()));
        Bitmap result;
        while (true) {
            int w = Math.max(1, Math.round(src.getWidth() * ratio));
            int h = Math.max(1, Math.round(src.getHeight() * ratio));
            result = Bitmap.createScaledBitmap(src, w, h, true);
            // Each step takes 20% off both sides until the JPEG fits or the image is one pixel.
            if ((w == 1 && h == 1) || jpegSize(result) <= maxBytes) {
                return result;
            }
            if (result != src) {
                result.recycle();
            }
            ratio *= 0.8f;
        }
    }

    private static int jpegSize(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, BitmapEncoder.QUALITY, out);
        return out.size();
    }
}
