/*
 * Draws a bitmap scaled to fit and centred, with shade outside a crop window and an optional grid
 * of thirds. The window is kept in bitmap pixels. onDraw rebuilds the bitmap-to-view matrix and
 * its inverse, and onTouchEvent uses that inverse to turn each touch into bitmap coordinates
 * before moving or resizing the window. getCroppedImage cuts the window from the bitmap and only
 * scales it down.
 */
package org.syvarel.hybridx.views.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.syvarel.hybridx.R;

/**
 * Shows an image with a crop window over it. Dragging inside the window moves it, dragging near a
 * corner resizes it. The window is kept in image pixels, so the crop does not depend on the
 * view's size.
 */
public class CropImageView extends View {

    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }

    /**
     * Wraps the URI read back from the crop screen's result intent.
     */
    public static class CropResult {
        private final android.net.Uri uri;

        public CropResult(android.net.Uri uri) {
            this.uri = uri;
        }

        public android.net.Uri getUri() {
            return uri;
        }
    }

    /**
     * The smallest width and height, in bitmap pixels, that a corner drag can leave.
     */
    private static final float MIN_SIZE = 32f;
    private Bitmap bitmap;
    private final RectF window = new RectF();
    /**
     * Maps bitmap pixels to view pixels. It is rebuilt, with inverse, on every draw. Touches that
     * arrive before the first draw are mapped through the identity matrix.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private Guidelines guidelines;
    /**
     * -1 while the whole window is being moved. 0 to 3 while a corner is being dragged.
     */
    private int corner = -1;
    /**
     * The previous touch point, in bitmap pixels, used for the next move delta.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        // A stroke 2 dp wide.
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        framePaint.setColor(getResources().getColor(R.color.hx_media_crop_frame));
        shadePaint.setColor(getResources().getColor(R.color.hx_media_crop_shade));
    }

    /**
     * The window starts as the image less 10% on each side.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // For example, a 1000 x 800 bitmap gives a window of (100, 80, 900, 720).
        window.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        // RECTANGLE is the only shape: the window is always drawn and cut as a rectangle.
    }

    /**
     * The part of the image under the window, scaled down to fit inside reqWidth x reqHeight.
     */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        Rect r = new Rect();
        window.round(r);
        // The window is rounded to whole pixels and clipped to the bitmap, so createBitmap stays
        // in range.
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        // The smaller of the two ratios, capped at 1, so the image is only ever shrunk. For
        // example, a 800 x 640 cut with a limit of 400 x 400 gives min(0.5, 0.625) = 0.5, which
        // produces 400 x 320.
        float scale = Math.min(1f, Math.min((float) reqWidth / r.width(), (float) reqHeight / r.height()));
        if (scale < 1f) {
            // Each side is kept at 1 px or more, since a very small scale could round a side down
            // to 0.
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(r.width() * scale)),
                    Math.max(1, Math.round(r.height() * scale)), true);
        }
        return cropped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        // CENTER keeps the aspect ratio and centres the image, leaving empty bands on two sides
        // when the shapes differ.
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.invert(inverse);
        canvas.drawBitmap(bitmap, matrix, null);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF frame = new RectF();
        matrix.mapRect(image);
        matrix.mapRect(frame, window);
        // The four shade rectangles lie above, below, left and right of the frame. Together they
        // cover the image minus the window.
        canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, framePaint);
                canvas.drawLine(frame.left, y, frame.right, y, framePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] p = {event.getX(), event.getY()};
        // Converts the touch from view pixels to bitmap pixels, so every window change is in the
        // window's own units.
        inverse.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first MOVE measures its delta from this DOWN point, because lastX and lastY
                // are stored below for every event.
                corner = nearestCorner(p[0], p[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = p[0] - lastX;
                float dy = p[1] - lastY;
                if (corner < 0) {
                    // The move is clamped so the window stays inside the bitmap. For example, with
                    // left = 100 and dx = -150, dx becomes -100.
                    dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, dx));
                    dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, dy));
                    window.offset(dx, dy);
                } else {
                    // Corners 0..3: top-left, top-right, bottom-left, bottom-right.
                    if (corner % 2 == 0) {
                        // Even corners move the left edge. The edge stays at 0 or more, and at
                        // least MIN_SIZE short of the right edge.
                        window.left = Math.max(0, Math.min(window.right - MIN_SIZE, window.left + dx));
                    } else {
                        window.right = Math.min(bitmap.getWidth(), Math.max(window.left + MIN_SIZE, window.right + dx));
                    }
                    // Corners 0 and 1 move the top edge. Corners 2 and 3 move the bottom edge.
                    if (corner < 2) {
                        window.top = Math.max(0, Math.min(window.bottom - MIN_SIZE, window.top + dy));
                    } else {
                        window.bottom = Math.min(bitmap.getHeight(), Math.max(window.top + MIN_SIZE, window.bottom + dy));
                    }
                }
                invalidate();
                break;
            default:
                break;
        }
        lastX = p[0];
        lastY = p[1];
        // Consuming every event, including ACTION_DOWN, makes the view receive the rest of the
        // gesture.
        return true;
    }

    /**
     * The corner within a quarter of the window's short side, or -1 to move the whole window.
     */
    private int nearestCorner(float x, float y) {
        // For example, a 400 x 200 window gives a reach of 50 bitmap pixels. Corners are tested in
        // index order and the first within reach wins.
        float reach = Math.min(window.width(), window.height()) / 4;
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.left, window.bottom}, {window.right, window.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) < reach && Math.abs(y - corners[i][1]) < reach) {
                return i;
            }
        }
        return -1;
    }
}
