package org.syvarel.hybridx;

import android.view.View;

import com.scwang.smart.refresh.layout.listener.ScrollBoundaryDecider;

/**
 * Decides whether a content view is at its start (pull to refresh) or end (load more) edge, and
 * so serves the refresh library as its ScrollBoundaryDecider.
 */
public interface ViewFilter extends ScrollBoundaryDecider {
    boolean isWithinStartArea(View container);

    boolean isWithinEndArea(View container);

    @Override
    default boolean canRefresh(View content) {
        return isWithinStartArea(content);
    }

    @Override
    default boolean canLoadMore(View content) {
        return isWithinEndArea(content);
    }
}
