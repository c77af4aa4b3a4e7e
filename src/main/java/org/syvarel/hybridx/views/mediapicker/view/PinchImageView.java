/*
 * Adds pinch zoom and one-finger panning to an ImageView by changing the view's own scale, pivot
 * and translation properties rather than its image matrix. Every event goes first to a
 * ScaleGestureDetector. The switch then handles panning and click detection. While the view is
 * zoomed, the parent is asked not to intercept touches. reset puts scale and translation back to
 * their defaults.
 */
package org.syvarel.hybridx.views.mediapicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with a pinch (1x to 4x, about the pinch centre) and pans while zoomed.
 * A plain tap still reaches the click listener.
 */
public class PinchImageView extends ImageView {

    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * Set by any pinch or pan during the current gesture. When set, ACTION_UP skips performClick,
     * so only a still tap counts as a click.
     */
    private boolean moved;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new scale is the current X scale times the step, clamped to 1x to 4x. For
                // example, 3.5 * 1.5 = 5.25 becomes 4.
                float scale = Math.max(1f, Math.min(4f, getScaleX() * detector.getScaleFactor()));
                // The pivot is set to the pinch focus, so zooming centres on the fingers.
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                moved = true;
                return true;
            }
        });
    }

    /**
     * Back to 1x with no pan, as when the page is shown again.
     */
    public void reset() {
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed first on every event, so a pinch is detected alongside the pan handling below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                // Raw screen coordinates are used because translating the view would shift
                // view-local coordinates under the finger.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning needs a zoom above 1x and a single finger, so a pinch does not also pan.
                if (getScaleX() > 1f && event.getPointerCount() == 1) {
                    setTranslationX(getTranslationX() + event.getRawX() - lastX);
                    setTranslationY(getTranslationY() + event.getRawY() - lastY);
                    moved = true;
                }
                // Updated even when no pan happens, so a pan that starts later does not jump by
                // the distance already moved.
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // While zoomed the pager must not take the drag.
        getParent().requestDisallowInterceptTouchEvent(getScaleX() > 1f);
        return true;
    }
}
