package org.syvarel.hybridx;

/**
 * Theme attributes of the top bar: its foreground colour and the title tabs' background.
 */
public final class ResourceIds {
    public static final int PROGRESS_LAYOUT = R.attr.refProgressLayout;
    public static final int PROMPT_LAYOUT = R.attr.refPromptLayout;
}
