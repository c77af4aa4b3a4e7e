package resource;

import com.selratra.android.R;

/**
 * Drawable resources of the femas widgets.
 */
public final class DrawableIds {
    public static final int DEFAULT_PROGRESS = R.drawable.fm_progress_default;

    private DrawableIds() {
    }
}
