package core;

import com.selratra.android.R;

/**
 * Layouts of the femas dialogs.
 */
public final class Layout {
    public static final int loading = R.layout.fm_loading;

    private Layout() {
    }
}
