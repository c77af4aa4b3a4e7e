package org.syvarel.hybridx;

/**
 * Theme attributes of the top bar: its foreground colour and the title tabs' background.
 */
public final class ResourceIds {
    public static final int TOP_BAR_FOREGROUND = R.attr.refProgressLayout;
    public static final int TAB_BACKGROUND = R.attr.refPromptLayout;
}
