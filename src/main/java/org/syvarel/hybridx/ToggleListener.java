package org.syvarel.hybridx;

public interface ToggleListener extends BaseListener {
    /** 切换回调
     * @param on 是否开启*/
    boolean onToggled(boolean on);
}
