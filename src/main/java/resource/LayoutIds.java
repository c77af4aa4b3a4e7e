package resource;

import com.selratra.android.R;

/**
 * Layout resources of the femas widgets.
 */
public final class LayoutIds {
    public static final int REFRESH_VIEW = R.layout.fm_refresh_view;

    private LayoutIds() {
    }
}
