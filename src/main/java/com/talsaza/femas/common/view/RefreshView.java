/*
 * Overlay that shows a spinning loading icon or a tappable message, and reports message taps to a
 * refresh listener. showLoading and dismissLoading post their work to the view's queue, so they
 * can be called from any thread and run on the UI thread in call order.
 */
package com.talsaza.femas.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import resource.AnimIds;
import resource.ViewIds;
import resource.LayoutIds;

public class RefreshView extends FrameLayout {
    private ImageView loadingIcon;
    private TextView messageView;
    private OnRefreshClickListener refreshClickListener;

    public RefreshView(Context context) {
        super(context);
        initView();
    }

    public RefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(LayoutIds.REFRESH_VIEW, this);
        loadingIcon = findViewById(ViewIds.LOADING_ICON);
        // Draws the icon through a hardware layer while it animates.
        loadingIcon.setLayerType(LAYER_TYPE_HARDWARE, null);

        messageView = findViewById(ViewIds.MESSAGE);
        messageView.setOnClickListener(view -> RefreshView.this.onRetryClicked(view));
    }

    private void onRetryClicked(View view) {
        if (refreshClickListener != null) {
            refreshClickListener.onRefreshClick();
        }
    }

    /**
     * Hides the whole view and stops the spin; the message is set visible again for the next time
     * the view is shown.
     */
    private void hideLoadingView() {
        messageView.setVisibility(VISIBLE);
        loadingIcon.clearAnimation();
        loadingIcon.setVisibility(GONE);
        setVisibility(GONE);
    }

    private void showLoadingView() {
        messageView.setVisibility(GONE);
        // Starts the animation only when none is attached, so repeated show calls do not restart
        // the spin.
        if (loadingIcon.getAnimation() == null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), AnimIds.LOADING);
            loadingIcon.startAnimation(animation);
        }
        loadingIcon.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void dismissLoading() {
        post(() -> RefreshView.this.hideLoadingView());
    }

    public boolean isLoading() {
        // Reads the icon's visibility directly, so just after showLoading this stays false until
        // the posted runnable has run.
        return loadingIcon.getVisibility() == VISIBLE;
    }

    public void setOnRefreshClickListener(OnRefreshClickListener listener) {
        this.refreshClickListener = listener;
    }

    public void showLoading() {
        post(() -> RefreshView.this.showLoadingView());
    }

    public interface OnRefreshClickListener {
        void onRefreshClick();
    }
}
