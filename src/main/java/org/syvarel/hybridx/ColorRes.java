/*
 * Aliases the library's R.color ids as constants for its Java code. The values are resource ids,
 * not colours, so they have to be resolved through Resources before use.
 */
package org.syvarel.hybridx;

/**
 * Colour resources of the library's screens.
 */
public final class ColorRes {
    /**
     * Dark and light pairs of title and subtitle colours.
     */
    public static final int TITLE_DARK = R.color.hx_title_dark;
    public static final int SUBTITLE_DARK = R.color.hx_subtitle_dark;
    public static final int TITLE_LIGHT = R.color.hx_title_light;
    public static final int SUBTITLE_LIGHT = R.color.hx_subtitle_light;
    public static final int dialogBackground = R.color.hx_dialog_background;
    public static final int statusProgressText = R.color.hx_status_progress_text;
    public static final int statusAlertText = R.color.hx_status_alert_text;
    public static final int statusCompletedText = R.color.hx_status_completed_text;

    public static final int TOP_BAR_BACKGROUND = R.color.hx_media_bar;

    private ColorRes() {
    }
}
