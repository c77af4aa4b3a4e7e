/*
 * Lets callers configure and launch the media picker screen through one shared builder. Each
 * setter writes its option into the shared GlobalConfig and returns the same instance so calls can
 * be chained. start() then opens MediaPickActivity for a result, so the setters have to run before
 * start().
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.content.Intent;

import org.syvarel.hybridx.views.mediapicker.activity.MediaPickActivity;

/** 媒体选择界面的配置和启动
 */
public class MediaPickBuilder {
    /**
     * Marked volatile so the double-checked locking in getInstance() never hands another thread a
     * partly built object.
     */
    private static volatile MediaPickBuilder instance;

    private MediaPickBuilder() {
    }

    /** 获取MediaPick实例*/
    public static MediaPickBuilder getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from creating two instances.
            synchronized (MediaPickBuilder.class) {
                if (instance == null) {
                    instance = new MediaPickBuilder();
                }
            }
        }
        return instance;
    }

    public MediaPickBuilder setMaxCount(int maxCount) {
        GlobalConfig.getInstance().setMaxCount(maxCount);
        return instance;
    }

    public MediaPickBuilder setCallback(ImageLoader imageLoader) {
        GlobalConfig.getInstance().setImageLoader(imageLoader);
        return instance;
    }

    public MediaPickBuilder setPreviewEnabled(boolean enabled) {
        GlobalConfig.getInstance().setPreviewEnabled(enabled);
        return instance;
    }

    public void start(Activity activity, int reqCode) {
        // The intent carries no extras; the options reach the picker only through what the setters
        // wrote to GlobalConfig.
        Intent intent = new Intent(activity, MediaPickActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    public MediaPickBuilder setEditable(boolean editable) {
        GlobalConfig.getInstance().setEditable(editable);
        return instance;
    }

    public MediaPickBuilder setImageEnabled(boolean enabled) {
        GlobalConfig.getInstance().setImageEnabled(enabled);
        return instance;
    }

    public MediaPickBuilder setVideoEnabled(boolean enabled) {
        GlobalConfig.getInstance().setVideoEnabled(enabled);
        return instance;
    }
}
