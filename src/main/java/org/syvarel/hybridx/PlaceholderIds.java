package org.syvarel.hybridx;

/**
 * Drawables of the media picker: the selection marks and the image loader's placeholder and
 * error images.
 */
public final class PlaceholderIds {
    public static final int ICON_CHECKED = R.drawable.hx_media_checked;
    public static final int ICON_UNCHECKED = R.drawable.hx_media_unchecked;
    public static final int placeholder = R.drawable.hx_media_placeholder;
    public static final int errorRes = R.drawable.hx_media_error;

    private PlaceholderIds() {
    }
}
