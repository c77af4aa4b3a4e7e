package org.syvarel.hybridx;

public final class ResourceIds2 {
    public static final int darkTheme;
    public static final int defaultTheme;
    public static final int thirdId;
    public static final int fourthId;

    static {
        darkTheme = 2131689479;
        defaultTheme = 2131689481;
        thirdId = 2131689782;
        fourthId = 2131689862;
    }

}
