/*
 * Scroll view whose measured height can be capped by the MAX_HEIGHT layout attribute.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import resource.FemasStyleable;

public class FmScrollView extends ScrollView {
    /**
     * Pixels; 0 from the plain constructor and the negative MATCH_PARENT or WRAP_CONTENT constants
     * all mean no cap.
     */
    private int maxHeight;

    public FmScrollView(Context context) {
        super(context);
    }

    public FmScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FmScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, FemasStyleable.ATTRS);
        maxHeight = array.getLayoutDimension(FemasStyleable.MAX_HEIGHT, maxHeight);
        array.recycle();
    }

    @Override
    protected void onMeasure(
            int widthMeasureSpec,
            int heightMeasureSpec
    ) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With maxHeight 300 and 800 offered, the spec becomes AT_MOST 300, so shorter content
        // still shrinks; 200 offered passes unchanged. The mode switches to AT_MOST even when the
        // parent asked for EXACTLY, and an UNSPECIFIED spec with size 0 is never capped.
        if (maxHeight > 0 && height > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
