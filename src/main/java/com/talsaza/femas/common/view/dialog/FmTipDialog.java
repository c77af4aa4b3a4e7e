/*
 * Builds a notice dialog from FmConfirmDialog's builder: the nested builder presets the title and
 * hides the negative button, and build returns the tip subclass.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.view.View;

/**
 * A notice with one button that closes it.
 */
public class FmTipDialog extends FmConfirmDialog {

    protected FmTipDialog(Context context, Builder builder) {
        super(context, builder);
    }

    public static class Builder extends FmConfirmDialog.Builder<Builder> {

        public Builder(Context context) {
            super(context);
            setTitle("提示");
            setNegativeButtonVisibility(View.GONE);
        }

        @Override
        public FmTipDialog build() {
            // Hands this builder, with its preset title and hidden negative button, to the
            // protected constructor.
            return new FmTipDialog(context, this);
        }
    }
}
