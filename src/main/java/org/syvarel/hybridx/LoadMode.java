/*
 * Defines a fixed set of load modes as constants of a class whose constructor is private, so no
 * other instances can exist; each carries a numeric code and two flags.
 */
package org.syvarel.hybridx;

public class LoadMode {
    public static final LoadMode STANDARD = new LoadMode(0, true, false);
    @Deprecated
    public static final LoadMode LEGACY = new LoadMode(1, true, true);
    public static final LoadMode NO_CACHE = new LoadMode(2, false, false);
    public static final LoadMode PRELOAD = new LoadMode(3, true, false);
    public static final LoadMode LAZY = new LoadMode(4, true, false);

    /**
     * Listed in code order, so ALL[i].code equals i for every entry.
     */
    public static final LoadMode[] ALL = {
            STANDARD, LEGACY, NO_CACHE, PRELOAD, LAZY
    };

    public final int code;
    public final boolean enabled;
    public final boolean persistent;

    private LoadMode(int code, boolean enabled, boolean persistent) {
        this.code = code;
        this.enabled = enabled;
        this.persistent = persistent;
    }
}
