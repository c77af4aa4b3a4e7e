/*
 * Horizontal progress bar with 5 dp vertical padding, a default progress drawable and a default
 * maximum of 100. Builder sets a custom maximum and drawable before the defaults are applied
 * again.
 */
package com.talsaza.femas.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.talsaza.femas.common.util.FmContextUtil;

import resource.DrawableIds;

public class FmProgressBar extends ProgressBar {
    private int maxValue;
    private int drawableRes;

    public FmProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        applyDefaults();
    }

    public FmProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        applyDefaults();
    }

    public FmProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaults();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void applyDefaults() {
        // Zero or negative values fall back to 100 and the default drawable; constructors call
        // this while both fields are still 0, so every bar starts with the defaults.
        if (maxValue <= 0) maxValue = 100;
        if (drawableRes <= 0) drawableRes = DrawableIds.DEFAULT_PROGRESS;
        int padding = FmContextUtil.dip2px(5.0F);
        setPadding(0, padding, 0, padding);
        setProgressDrawable(getContext().getDrawable(drawableRes));
        setMax(maxValue);
    }

    public static class Builder {
        private int maxValue;
        private int drawableRes;
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public FmProgressBar build() {
            // The constructor has already applied the defaults; the builder's values are then
            // copied in and applyDefaults runs again so they take effect. Unset or non-positive
            // values revert to defaults, e.g. max(50) gives setMax(50) but max(0) gives 100.
            FmProgressBar progressBar = new FmProgressBar(context);
            progressBar.maxValue = maxValue;
            progressBar.drawableRes = drawableRes;
            progressBar.applyDefaults();
            return progressBar;
        }

        public Builder drawableRes(int drawableRes) {
            this.drawableRes = drawableRes;
            return this;
        }

        public Builder max(int max) {
            this.maxValue = max;
            return this;
        }
    }
}
