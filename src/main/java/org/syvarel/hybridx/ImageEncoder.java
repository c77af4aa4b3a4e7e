/*
 * Compresses a Bitmap to JPEG under a size budget in kilobytes and returns it as Base64, which
 * toDataUri wraps as a data URI. encodeWithinLimit first shrinks the image to the size chosen by
 * computeTargetSize, then tries JPEG qualities from 90 down to 70. If none of these fits, it hands
 * over to encodeScaled, which shrinks further at quality 75 and finally falls back to
 * encodeThumbnail. Intermediate bitmaps created along the way are recycled once each stage has its
 * bytes.
 */
package org.syvarel.hybridx;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 * 封装 Bitmap → Base64 压缩编码逻辑
 */
public class ImageEncoder {

    /**
     * 生成完整的 data URI 字符串
     *
     * @param bitmap  待编码的 Bitmap
     * @param maxSize 最大大小（KB）
     * @return "data:image/jpeg;base64,xxxxx"
     */
    public static String toDataUri(Bitmap bitmap, int maxSize) {
        // The prefix is fixed to JPEG because every encoding path compresses with
        // CompressFormat.JPEG.
        return "data:image/jpeg;base64," + encodeWithinLimit(bitmap, maxSize);
    }

    /**
     * 根据目标文件大小，自动选择合适的压缩编码策略
     * <p>
     * 策略优先级（从高到低）：
     * 1. 预缩放尺寸 + 自适应质量（90 → 70）
     * 2. 逐步缩放 + 固定质量 75
     * 3. 缩放到宽 640、质量 70 作为兜底
     */
    private static String encodeWithinLimit(Bitmap bitmap, int maxSize) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }

        Bitmap scaledBitmap = null;
        boolean isScaledBitmap = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            // Example: a 4000×3000 bitmap with maxSize 500 gets a target of 2000×1500 and is
            // scaled, while a bitmap already within its target is used as is.
            final int[] dims = computeTargetSize(bitmap, maxSize);
            final int targetW = dims[0];
            final int targetH = dims[1];

            if (bitmap.getWidth() > targetW || bitmap.getHeight() > targetH) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
                isScaledBitmap = true;
            } else {
                scaledBitmap = bitmap;
            }

            // 自适应质量选最大
            int quality = 90;
            // Tries qualities 90, 85, 80, 75 and 70 in turn and returns the first output that
            // fits, so the highest fitting quality wins.
            while (quality >= 70) {
                out.reset();
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                // Size is counted in whole kilobytes rounded down, so 512,999 bytes counts as 500
                // KB and fits a limit of 500.
                if (out.toByteArray().length / 1024 <= maxSize) {
                    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                }
                quality -= 5;
            }

            // 质量降到 70 仍超出目标大小时，进一步缩放
            if (out.toByteArray().length / 1024 > maxSize) {
                // The return value is built before the finally block recycles scaledBitmap, so
                // encodeScaled still works on a live bitmap.
                return encodeScaled(scaledBitmap, maxSize, 75);
            }

            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        } finally {
            // Only a bitmap created here is recycled. When no scaling was needed, scaledBitmap is
            // the caller's own bitmap and is skipped.
            if (isScaledBitmap && scaledBitmap != null && scaledBitmap != bitmap) {
                scaledBitmap.recycle();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 计算缩放后的目标宽高（取偶数）
     * <p>
     * 缩放比例策略（像素数 / 1024 与 maxSize 比较）：
     * - 大于 maxSize * 2：按 sqrt(maxSize * 1024 / 像素数) 缩放，最多 80%
     * - 大于 maxSize：缩放至 90%
     * - 否则：保持原尺寸
     * <p>
     * 始终保证不低于原始尺寸的 50%
     */
    private static int[] computeTargetSize(Bitmap bitmap, int maxSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Pixel count divided by 1024 serves as a rough size figure to compare with maxSize.
        int originalKb = w * h / 1024;

        float scale;
        if (originalKb > maxSize * 2) {
            // Example with maxSize 500: 4000×3000 gives 11718, which exceeds 1000, and sqrt(512000
            // / 12000000) ≈ 0.21 is then raised to the 0.5 floor, giving 2000×1500. For 1000×800
            // the figure is 781, which lies between 500 and 1000, so 0.9 gives 900×720.
            scale = Math.min((float) Math.sqrt(maxSize * 1024.0f / (w * h)), 0.8f);
        } else if (originalKb > maxSize) {
            scale = 0.9f;
        } else {
            scale = 1.0f;
        }

        // 不低于原尺寸 50%
        scale = Math.max(scale, 0.5f);
        w = (int) (w * scale);
        h = (int) (h * scale);
        // Odd dimensions drop by one pixel, so 1001 becomes 1000.
        w -= w % 2;
        h -= h % 2;
        return new int[]{w, h};
    }

    /**
     * 固定质量压缩的兜底
     */
    private static String encodeThumbnail(Bitmap bitmap, int maxSize) {
        // Width is fixed at 640 whatever the source width, height follows the aspect ratio, and
        // quality is 70. For example, 4000×3000 becomes 640×480.
        int targetMaxWidth = 640;
        float aspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        int targetHeight = (int) (targetMaxWidth * aspectRatio);
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, targetMaxWidth, targetHeight, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 70, out);
        String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        thumb.recycle();
        return base64;
    }

    /**
     * 缩放 + 固定质量压缩
     */
    private static String encodeScaled(Bitmap bitmap, int maxSize, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each step scales the bitmap it was given, which is already shrunk, by a smaller factor:
        // 0.95, then 0.90, and so on while the factor stays above 0.6. It returns the first JPEG
        // at the given quality that fits.
        for (float scale = 0.95f; scale > 0.6f; scale -= 0.05f) {
            int w = (int) (bitmap.getWidth() * scale);
            int h = (int) (bitmap.getHeight() * scale);
            w -= w % 2;
            h -= h % 2;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.toByteArray().length / 1024 <= maxSize) {
                String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                scaled.recycle();
                return base64;
            }
            scaled.recycle();
        }
        // Reached when no scale step fits the limit.
        return encodeThumbnail(bitmap, maxSize);
    }
}
