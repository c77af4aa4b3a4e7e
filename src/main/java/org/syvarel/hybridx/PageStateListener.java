/*
 * Joins three result interfaces with media and toggle notifications into one listener. Selection,
 * change, progress and move events name the HybridHandler that sent them, while crop, toggle,
 * range and item events name the ToggleListener that sent them.
 */
package org.syvarel.hybridx;

public interface PageStateListener extends ResultCallback, ResultCallback2, ResultHandler {
    void onMediaSelected(HybridHandler sender, boolean direct);

    void onMediaChanged(HybridHandler sender, int fileType, int state);

    void onMediaProgress(HybridHandler sender, boolean isPrepared, float progress, int duration,
                         int realInterval, int realFps);

    void onMediaMoved(HybridHandler sender, int currentTime, int requestCode);

    void onCropChanged(ToggleListener sender, boolean on, float theta, int left, int top, int right);

    void onToggleChanged(ToggleListener sender, boolean on);

    void onRangeChanged(ToggleListener sender, int startTime, int endTime);

    void onItemsChanged(ToggleListener sender, int startTime, int endTime);
}
