package core;

import com.selratra.android.R;

/**
 * Styles of the femas dialogs.
 */
public final class Style {
    public static final int loadingDialog = R.style.FmLoadingDialog;

    private Style() {
    }
}
