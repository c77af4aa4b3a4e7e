/*
 * Re-exports the app's string resource ids as constants, so femas code reads them from
 * app.resource.StringRes rather than from the app's R class.
 */
package app.resource;

import com.selratra.android.R;

/**
 * String resources of the femas modules.
 */
public final class StringRes {
    public static final int alertTitle = R.string.alertTitle;
    public static final int alertButton = R.string.alertButton;
    public static final int storage_permission_rationale = R.string.storage_permission_rationale;
    public static final int permission_tip = R.string.permission_tip;
    public static final int femas_tips_deep_unable = R.string.femas_tips_deep_unable;
    public static final int femas_tips_logout_success = R.string.femas_tips_logout_success;
    public static final int femas_tips_logout_fail = R.string.femas_tips_logout_fail;
    public static final int femas_tips_login_info = R.string.femas_tips_login_info;

    /**
     * Private constructor: the class only holds constants and cannot be instantiated.
     */
    private StringRes() {
    }
}
