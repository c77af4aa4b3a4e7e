/*
 * Aliases four generated string resource ids as constants of a holder that cannot be instantiated.
 * These ids are the toast texts shown when asking the user to grant permissions.
 */
package res;

import com.selratra.android.R;

/**
 * Permission prompts of the deep-supervision collection.
 */
public final class PermissionStrings {
    public static final int fm_deep_permissions_grant_settings_toast = R.string.fm_deep_permissions_grant_settings_toast;
    public static final int fm_deep_permissions_grant_toast = R.string.fm_deep_permissions_grant_toast;
    public static final int fm_deep_permissions_grant_phone_toast = R.string.fm_deep_permissions_grant_phone_toast;
    public static final int fm_deep_permissions_grant_location_toast = R.string.fm_deep_permissions_grant_location_toast;

    private PermissionStrings() {
    }
}
