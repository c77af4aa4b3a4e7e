package org.syvarel.hybridx;

/**
 * Resource ids are kept as literal ints.
 */
public final class ResourceIds {
    public static final int PROGRESS_LAYOUT = 2130903040;
    public static final int PROMPT_LAYOUT = 2130903045;
}
