/*
 * Lists what a refresh layout needs from its content: the views, scroll checks in both directions,
 * touch forwarding, locking, and moving the fixed top and bottom views while the content is
 * pulled.
 */
package org.syvarel.hybridx;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * The content of a refresh layout, as ViewScrollHelper implements it.
 */
public interface ScrollContent {
    View getView();

    View getTargetView();

    ValueAnimator.AnimatorUpdateListener prepareScroll(int scrollY);

    void setLocked(boolean locked);

    boolean canScrollUp();

    boolean canScrollDown();

    void onTouch(MotionEvent ev);

    void translateFixedViews(int pullUpDistance, int topScrollViewId, int bottomScrollViewId);

    void setFixedViews(AnimatorBuilder builder, View topFixedView, View bottomFixedView);

    /**
     * Takes the ViewFilter that decides whether the content is at its start or end edge.
     */
    void setEdgeState(ViewFilter checker);
}
