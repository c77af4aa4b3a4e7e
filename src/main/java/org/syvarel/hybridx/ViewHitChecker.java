/*
 * Reports whether a view's start or end area has been reached relative to the anchor point. A
 * non-null delegate answers both checks completely; otherwise ViewUtils decides, and strictMode
 * affects only the end check.
 */
package org.syvarel.hybridx;

import android.graphics.PointF;
import android.view.View;

public class ViewHitChecker implements ViewFilter {

    public PointF anchor;
    public boolean strictMode = true;
    public ViewFilter delegate;

    @Override
    public boolean isWithinStartArea(View container) {
        if (delegate != null) {
            return delegate.isWithinStartArea(container);
        }
        return ViewUtils.isStartReached(container, anchor);
    }

    @Override
    public boolean isWithinEndArea(View container) {
        if (delegate != null) {
            return delegate.isWithinEndArea(container);
        }
        return ViewUtils.isEndReached(container, anchor, strictMode);
    }
}
