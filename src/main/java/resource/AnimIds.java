package resource;

import com.selratra.android.R;

/**
 * Animations of the femas widgets.
 */
public final class AnimIds {
    public static final int LOADING = R.anim.fm_loading;

    private AnimIds() {
    }
}
