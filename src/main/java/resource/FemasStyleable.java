package resource;

import com.selratra.android.R;

/**
 * Styleable attributes of the femas widgets (FmFontText, FmScrollView).
 */
public final class FemasStyleable {
    public static final int[] ATTRS = R.styleable.FemasStyleable;
    public static final int ICON_TEXT = R.styleable.FemasStyleable_iconText;
    public static final int MAX_HEIGHT = R.styleable.FemasStyleable_maxHeight;

    private FemasStyleable() {
    }
}
