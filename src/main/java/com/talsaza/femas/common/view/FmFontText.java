/*
 * Text view that draws with the bundled icon font and turns each non-empty text into a single
 * glyph: the text is read as a hexadecimal code point. Text from the layout's ICON_TEXT attribute
 * goes through the same conversion, because it is applied with setText.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.talsaza.femas.common.util.FmStringUtil;

import resource.FemasStyleable;

public class FmFontText extends AppCompatTextView {

    public FmFontText(Context context) {
        super(context);
        // Passing null makes the overridden setTypeface load the icon font.
        setTypeface(null);
    }

    public FmFontText(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadIconText(context, attrs);
    }

    public FmFontText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadIconText(context, attrs);
    }

    private void loadIconText(Context context, AttributeSet attrs) {
        // the theme's text appearance sets its own typeface, so the icon font is put in place here
        setTypeface(null);
        try {
            TypedArray array = context.obtainStyledAttributes(attrs, FemasStyleable.ATTRS);
            String text = array.getString(FemasStyleable.ICON_TEXT);
            array.recycle();
            // Applied only when the attribute is present, so a missing attribute leaves the text
            // as the superclass set it.
            if (text != null) {
                setText(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the text is a hex code point of the icon font glyph
    @Override
    public void setText(
            CharSequence text,
            BufferType type
    ) {
        String newText = (String) text;
        if (FmStringUtil.isNotEmpty(newText)) {
            // Example: "e600" parses to 58880 and becomes one character; null or empty text passes
            // unchanged, and text that is not hex throws NumberFormatException to the caller.
            newText = new String(Character.toChars(Integer.parseInt(newText, 16)));
        }
        super.setText(newText, type);
    }

    @Override
    public void setTypeface(Typeface fontTypeface) {
        // Null stands for the icon font, loaded from assets on each call; if loading fails the
        // value stays null and the superclass falls back to its default typeface.
        if (fontTypeface == null) {
            try {
                fontTypeface = Typeface.createFromAsset(getContext().getAssets(), "femas/icon-font.ttf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setTypeface(fontTypeface);
    }
}
