/*
 * Dialog built through a generic Builder whose self-type parameter lets subclasses chain their own
 * setters. Creation goes through build() or a subclass. The constructor reads the builder's fields
 * once, so later builder changes do not reach a dialog that is already built.
 */
package com.talsaza.femas.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import resource.Layouts;
import resource.ViewIds;

/**
 * A dialog with a title, a message and up to two buttons. A button without a listener only
 * closes the dialog.
 */
public class FmConfirmDialog extends Dialog {

    protected FmConfirmDialog(Context context, Builder<?> builder) {
        super(context);
        // This must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.fmDialogConfirm);
        TextView titleView = findViewById(ViewIds.fmDialogTitle);
        titleView.setText(builder.title);
        // A null title hides the view; an empty string keeps it visible but blank.
        titleView.setVisibility(builder.title == null ? View.GONE : View.VISIBLE);
        TextView contentView = findViewById(ViewIds.fmDialogContent);
        contentView.setText(builder.content);
        // Each button gets its own which constant, and that constant is passed to its listener.
        bindButton(findViewById(ViewIds.fmDialogPositive), builder.positiveText, builder.positiveListener,
                builder.positiveVisibility, DialogInterface.BUTTON_POSITIVE);
        bindButton(findViewById(ViewIds.fmDialogNegative), builder.negativeText, builder.negativeListener,
                builder.negativeVisibility, DialogInterface.BUTTON_NEGATIVE);
    }

    private void bindButton(Button button, String text, DialogInterface.OnClickListener listener, int visibility,
                            int which) {
        // Null text keeps the layout's default label.
        if (text != null) {
            button.setText(text);
        }
        button.setVisibility(visibility);
        // When a listener is set, closing is left to it, and the dialog stays open unless the
        // listener calls dismiss.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            } else {
                dismiss();
            }
        });
    }

    /**
     * The raw bound and unchecked casts let a subclass declared as Sub extends Builder<Sub> get
     * Sub back from every setter. With the plain Builder, T erases to Builder.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder> {
        protected final Context context;
        private String title;
        private String content;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Both buttons show by default; pass View.GONE to hide one.
         */
        private int positiveVisibility = View.VISIBLE;
        private int negativeVisibility = View.VISIBLE;

        public Builder(Context context) {
            this.context = context;
        }

        public T setTitle(String title) {
            this.title = title;
            return (T) this;
        }

        public T setContent(String content) {
            this.content = content;
            return (T) this;
        }

        public T setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return (T) this;
        }

        public T setNegativeButton(String text) {
            // There is no listener, so this button only closes the dialog.
            return setNegativeButton(text, null);
        }

        public T setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return (T) this;
        }

        public T setPositiveButtonVisibility(int visibility) {
            this.positiveVisibility = visibility;
            return (T) this;
        }

        public T setNegativeButtonVisibility(int visibility) {
            this.negativeVisibility = visibility;
            return (T) this;
        }

        public FmConfirmDialog build() {
            // Each call makes a new dialog from the builder's current values.
            return new FmConfirmDialog(context, this);
        }
    }
}
