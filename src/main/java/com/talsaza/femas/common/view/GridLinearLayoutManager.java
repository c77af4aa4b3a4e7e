/*
 * Linear layout manager that, when given a positive span count, sizes every child along the scroll
 * axis to an equal share of the manager's own width or height. Sizing is applied when layout
 * params are generated, and checkLayoutParams rejects params whose size no longer matches the
 * current share.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridLinearLayoutManager extends LinearLayoutManager {
    /**
     * Zero or less leaves children sized as in a plain LinearLayoutManager.
     */
    private final int spanCount;

    public GridLinearLayoutManager(Context context) {
        this(context, 0);
    }

    public GridLinearLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    public GridLinearLayoutManager(
            Context context,
            int orientation,
            boolean reverseLayout
    ) {
        this(context, orientation, reverseLayout, 0);
    }

    public GridLinearLayoutManager(
            Context context,
            int orientation,
            boolean reverseLayout,
            int spanCount
    ) {
        super(context, orientation, reverseLayout);
        this.spanCount = spanCount;
    }

    private int getSpanSize() {
        // Orientation 0 is horizontal, so width is shared; otherwise height. Example: 1080 / 4
        // gives 270, and 1000 / 3 gives 333.33, which rounds to 333; before the manager has a size
        // the share is 0.
        int totalSize = getOrientation() == 0 ? getWidth() : getHeight();
        return Math.round(totalSize / (float) spanCount);
    }

    private RecyclerView.LayoutParams applySpanSize(RecyclerView.LayoutParams layoutParams) {
        // Only the scroll-axis dimension changes; the other one keeps what the superclass
        // produced.
        if (spanCount > 0) {
            int spanSize = getSpanSize();
            if (getOrientation() == 0) {
                layoutParams.width = spanSize;
            } else {
                layoutParams.height = spanSize;
            }
        }
        return layoutParams;
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams layoutParams) {
        // A false result makes RecyclerView rebuild the params through generateLayoutParams, so
        // children take the new share after the manager's size changes.
        return super.checkLayoutParams(layoutParams) && (spanCount <= 0 || (getOrientation() == 0 ? layoutParams.width : layoutParams.height) == getSpanSize());
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return applySpanSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return applySpanSize(super.generateLayoutParams(layoutParams));
    }
}
