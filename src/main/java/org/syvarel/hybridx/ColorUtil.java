/*
 * Turns a colour string into an ARGB int, returning transparent for null or empty input and, after
 * logging, for any string that Color.parseColor rejects.
 */
package org.syvarel.hybridx;

import android.graphics.Color;
import android.util.Log;

/**
 * 颜色转换工具类
 */

public class ColorUtil {

    public static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            Log.e("ColorUtil", "Color: " + color + " may be an invalid color");
            return Color.TRANSPARENT;
        }
    }
}
