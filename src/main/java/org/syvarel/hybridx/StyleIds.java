package org.syvarel.hybridx;

/**
 * Style ids of the top-bar themes and of the folder popup's animation; res/values/public.xml fixes them.
 */
public final class StyleIds {
    public static final int darkTheme;
    public static final int defaultTheme;
    public static final int plainTheme;
    public static final int popupAnimation;

    static {
        darkTheme = 2131689479;
        defaultTheme = 2131689481;
        plainTheme = 2131689782;
        popupAnimation = 2131689862;
    }

}
