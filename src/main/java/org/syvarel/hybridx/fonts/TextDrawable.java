/*
 * Draws a piece of text as a Drawable whose size follows the text. Every setter that changes the
 * text's metrics rebuilds a StaticLayout and resets the bounds to its size. Colour, alpha and
 * filter changes only redraw. draw centres the layout within whatever bounds the drawable has at
 * that time.
 */
package org.syvarel.hybridx.fonts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A drawable of a short text, such as an icon font's glyph for a menu item.
 */
public class TextDrawable extends android.graphics.drawable.Drawable {

    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private CharSequence text = "";
    /**
     * Stays null until the first setter that calls update runs. Until then getIntrinsicWidth and
     * getIntrinsicHeight return -1 and draw paints nothing.
     */
    private StaticLayout layout;

    public TextDrawable(Context context) {
        this.context = context;
    }

    /**
     * unit is a TypedValue unit such as COMPLEX_UNIT_SP. The size is converted to pixels with the
     * display metrics before it is applied.
     */
    public void setTextSize(int unit, float size) {
        paint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
        update();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        // Colour does not change any glyph size, so the layout is not rebuilt.
        invalidateSelf();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        update();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        update();
    }

    public void setText(CharSequence text) {
        // A null argument is stored as an empty string, so update never measures null.
        this.text = text == null ? "" : text;
        update();
    }

    private void update() {
        // The width is the text's unbroken desired width, rounded up, so a one-line label never
        // wraps. It is clamped to at least 1 because empty text measures 0.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        layout = new StaticLayout(text, paint, Math.max(width, 1), alignment, 1f, 0f, false);
        setBounds(0, 0, layout.getWidth(), layout.getHeight());
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return layout == null ? -1 : layout.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return layout == null ? -1 : layout.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (layout == null) {
            return;
        }
        Rect bounds = getBounds();
        canvas.save();
        // Centres the layout in the bounds. For example, bounds 48 px wide and a layout 20 px wide
        // give a left offset of (48 - 20) / 2 = 14.
        canvas.translate(bounds.left + (bounds.width() - layout.getWidth()) / 2f,
                bounds.top + (bounds.height() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pixels around the glyphs are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
