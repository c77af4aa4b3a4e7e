package org.syvarel.hybridx;

/**
 * Drawable resources of the top-bar title drop-down.
 */
public final class DrawableIds {
    public static final int DROP_DOWN_BACKGROUND = R.drawable.hx_drop_down_background;
    public static final int DROP_DOWN_POPUP_BACKGROUND = R.drawable.hx_drop_down_popup_background;

    private DrawableIds() {
    }
}
