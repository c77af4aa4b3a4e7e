/*
 * Static helpers for scroll and touch checks on refresh-layout content. Every method forwards its
 * arguments unchanged and returns the callee's answer: canScrollVertically goes straight to View,
 * and the rest go to the refresh library's SmartUtil.
 */
package org.syvarel.hybridx;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.scwang.smart.refresh.layout.util.SmartUtil;

/**
 * The refresh library's SmartUtil under the names ViewScrollHelper and ViewHitChecker call.
 */
public class ViewUtils {
    public static boolean canScrollVertically(View view, int direction) {
        return view.canScrollVertically(direction);
    }

    public static boolean isScrollableView(View view) {
        return SmartUtil.isContentView(view);
    }

    public static boolean isTouchPointInView(ViewGroup group, View child, float x, float y, PointF outLocalPoint) {
        return SmartUtil.isTransformedTouchPointInView(group, child, x, y, outLocalPoint);
    }

    public static int measureHeight(View view) {
        return SmartUtil.measureViewHeight(view);
    }

    public static void scrollListBy(AbsListView listView, int y) {
        SmartUtil.scrollListBy(listView, y);
    }

    /**
     * A true answer from SmartUtil.canRefresh means the content is at its start, so a pull from
     * the top may begin.
     */
    public static boolean isStartReached(View targetView, PointF touch) {
        return SmartUtil.canRefresh(targetView, touch);
    }

    /**
     * contentFull is passed through unchanged to SmartUtil.canLoadMore, which decides whether the
     * end of the content has been reached.
     */
    public static boolean isEndReached(View targetView, PointF touch, boolean contentFull) {
        return SmartUtil.canLoadMore(targetView, touch, contentFull);
    }
}
