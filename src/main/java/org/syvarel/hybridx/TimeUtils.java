/*
 * Time display helpers: a coarse label for how recent a timestamp is, the screen size in pixels,
 * and a minutes and seconds duration.
 */
package org.syvarel.hybridx;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    public static String formatRelativeDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(time);
        // Checks go from narrowest to widest, each also requiring the same year, in the default
        // time zone and locale; a time matching none of them falls back to its year and month.
        if (calendar.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
            return "今天";
        }
        if (calendar.get(Calendar.WEEK_OF_YEAR) == target.get(Calendar.WEEK_OF_YEAR) && calendar.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
            return "本周";
        }
        if (calendar.get(Calendar.MONTH) == target.get(Calendar.MONTH) && calendar.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
            return "本月";
        }
        Date date = new Date(time);
        DateFormat format = new SimpleDateFormat("yyyy/MM");
        return format.format(date);
    }

    /**
     * 获取屏幕尺寸
     *
     * @param context
     * @return 0={width},1={height}
     */
    public static int[] getScreenSize(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Pixel sizes come from the metrics of the default display.
        manager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new int[]{width, height};
    }

    public static String formatDuration(long duration) {
        // Anything under one second, including zero or negative values, shows a fixed 00:01.
        // Longer values show minutes and seconds only: 75,000 ms prints 01:15, while 3,725,000 ms,
        // which is over an hour, prints 02:05.
        if (duration >= 1000) {
            Date date = new Date(duration);
            DateFormat formatter = new SimpleDateFormat("mm:ss");
            // A length of time, not a time of day: a zone offset such as +05:30 must not shift it.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(date);
        }
        return "00:01";
    }

}
