package org.syvarel.hybridx;

public final class IdResources {

    /**
     * These are compile-time constants, so callers inline them and must be recompiled if they
     * change.
     */
    public static final int firstResId = 2130771994;
    public static final int secondResId = 2130771995;
}
