/*
 * Plays a sound, vibrates, does both, or stops them, on actions 1001 to 1004 from the page. Each
 * execute stores the current activity in the context field so that stopPlayback, called by action
 * 1004 and by destroy, can cancel vibration on it; stopping then drops the reference.
 */
package com.talsaza.femas.common.plugin;

import android.content.Context;

import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmMediaUtil;

import pluginsupport.PluginSyncHelper;

import java.io.Serializable;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import app.resource.LogUtil;

public class MediaPlugin implements INativePlugin {

    private static final String TAG = MediaPlugin.class.getSimpleName();

    private Context context;

    @Override
    public void execute(PluginContext context, String action, String request) {
        LogUtil.print(TAG, "execute: " + action + " / " + request);
        this.context = context.getActivity();
        // When the request does not parse to a MediaBean, the raw request string is used directly
        // as the path or the time.
        MediaBean bean = FmGsonUtil.fromJson(request, MediaBean.class);
        switch (action) {
            case "1001":
                // 播放音效
                String mediaPath = bean != null ? bean.video : request;
                FmMediaUtil.playMediaFile(this.context, mediaPath);
                break;
            case "1002":
                // A non-numeric time is caught and printed, so the call then does nothing.
                try {
                    String timeStr = bean != null ? bean.time : request;
                    int time = Integer.parseInt(timeStr);
                    FmMediaUtil.startVibrate(this.context, time);  // 启动振动
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "1003":
                // 播放音效 和 振动一体
                String mediaVibratePath = bean != null ? bean.video : request;
                FmMediaUtil.playMediaFileWithVibrate(this.context, mediaVibratePath);
                break;
            case "1004":
                // 停止音效或者振动
                stopPlayback();
                break;
            default:
                break;
        }
    }

    private void stopPlayback() {
        FmMediaUtil.cancelMediaPlay();
        // Media playback is cancelled even with no stored context, but cancelling vibration needs
        // one; clearing it makes a repeated stop skip that part.
        if (context != null) {
            FmMediaUtil.cancelVibrate(context);
            context = null;
        }
    }

    @Override
    public String executeSync(PluginContext pluginContext, String action, String params) {
        return PluginSyncHelper.invoke(this, pluginContext, action, params);
    }

    @Override
    public void destroy() {
        stopPlayback();
    }

    /**
     * Initial values stand in when the request does not set a field: the bundled sound path and a
     * time of 1.
     */
    static class MediaBean implements Serializable {
        /**
         * 音效路径
         */
        String video = "femas/chengjiaohuibao_zx.mp3";
        String time = "1";
    }
}
