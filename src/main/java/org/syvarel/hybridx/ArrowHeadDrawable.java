/*
 * Draws a downward-pointing arrow that fills the drawable's bounds, using the inherited paint: a
 * shaft from the top edge runs down to a head whose tip touches the bottom centre and whose barbs
 * reach the left and right edges at mid-height. The outline lives in one Path that draw rebuilds
 * only when the size of the bounds changes.
 */
package org.syvarel.hybridx;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

public class ArrowHeadDrawable extends BasePaintDrawable {

    /**
     * Size the path was last built for; starting at zero means the first draw with non-empty
     * bounds builds it.
     */
    private int cachedWidth, cachedHeight;
    private Path path;

    public ArrowHeadDrawable() {
        this.cachedWidth = 0;
        this.cachedHeight = 0;
        path = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        // The path is rebuilt only when the bounds change.
        if (cachedWidth != width || cachedHeight != height) {
            // Shaft width is width*30/225 in integer math, e.g. width 225 gives 30; the barb
            // points multiply it by about 0.7071 (≈21.2) and the shaft's lower end divides it by
            // that factor (≈42.4).
            int triangleHeight = width * 30 / 225;
            float triangleBottomRoundedHeight = triangleHeight * 0.70710678f;
            float triangleClippedHeight = triangleHeight / 0.70710678f;
            path.reset();
            path.moveTo(width / 2f, height);
            path.lineTo(0, height / 2f);
            path.lineTo(
                    triangleBottomRoundedHeight,
                    height / 2f - triangleBottomRoundedHeight);

            path.lineTo(
                    width / 2f - triangleHeight / 2f,
                    height - triangleClippedHeight - triangleHeight / 2f);

            path.lineTo(width / 2f - triangleHeight / 2f, 0);
            path.lineTo(width / 2f + triangleHeight / 2f, 0);
            path.lineTo(
                    width / 2f + triangleHeight / 2f,
                    height - triangleClippedHeight - triangleHeight / 2f);

            path.lineTo(
                    width - triangleBottomRoundedHeight,
                    height / 2f - triangleBottomRoundedHeight);

            path.lineTo(width, height / 2f);
            path.close();

            cachedWidth = width;
            cachedHeight = height;
        }

        canvas.drawPath(path, paint);
    }
}
