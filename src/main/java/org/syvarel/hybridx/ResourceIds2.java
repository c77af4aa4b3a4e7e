package org.syvarel.hybridx;

public final class ResourceIds2 {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;
    public static final int fourthId;

    static {
        firstId = 2131689479;
        secondId = 2131689481;
        thirdId = 2131689782;
        fourthId = 2131689862;
    }

}
