/*
 * View holder that keeps its item view and sets text or images on child views looked up by id.
 */
package com.talsaza.femas.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    protected final View mView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.mView = itemView;
    }

    public View getView() {
        return mView;
    }

    /**
     * Looks the child up on every call; a missing id or a view of another type makes this a silent
     * no-op.
     */
    public final void setImageResource(
            int viewId,
            int resId
    ) {
        View view = mView.findViewById(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
    }

    public final void setText(
            int viewId,
            CharSequence text
    ) {
        // Any TextView subclass, such as a Button, also accepts the text.
        View view = mView.findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
