/*
 * Aliases three generated layout ids (the splash screen, the confirm dialog and the user guide) as
 * constants of a holder that cannot be instantiated.
 */
package resource;

import com.selratra.android.R;

/**
 * Layouts of the femas start screens.
 */
public final class Layouts {
    public static final int activitySplash = R.layout.activity_splash;
    public static final int fmDialogConfirm = R.layout.fm_dialog_confirm;
    public static final int fmActivityUserGuide = R.layout.fm_activity_user_guide;

    private Layouts() {
    }
}
