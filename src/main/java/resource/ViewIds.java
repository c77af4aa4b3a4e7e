/*
 * Aliases generated view ids of the start screens, the confirm dialog, the ad area and the loading
 * view. Callers such as the tests use these names to find views.
 */
package resource;

import com.selratra.android.R;

/**
 * View ids of the femas start screens.
 */
public final class ViewIds {
    public static final int windowImage = R.id.windowImage;
    public static final int message = R.id.message;
    public static final int adContainer = R.id.adContainer;
    public static final int adImage = R.id.adImage;
    public static final int adCountdown = R.id.adCountdown;
    public static final int fmDialogTitle = R.id.fmDialogTitle;
    public static final int fmDialogContent = R.id.fmDialogContent;
    public static final int fmDialogNegative = R.id.fmDialogNegative;
    public static final int fmDialogPositive = R.id.fmDialogPositive;
    public static final int guideImage = R.id.guideImage;
    public static final int LOADING_ICON = R.id.fm_loading_icon;
    /**
     * MESSAGE is not message: it aliases fm_refresh_message, while message aliases R.id.message.
     */
    public static final int MESSAGE = R.id.fm_refresh_message;

    private ViewIds() {
    }
}
