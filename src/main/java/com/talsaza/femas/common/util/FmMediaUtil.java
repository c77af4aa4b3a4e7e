/*
 * Holds one MediaPlayer in a static field. Each new playback first stops and releases the current
 * one, and a player clears itself when it completes. The vibration helpers use the system Vibrator
 * service and do not depend on playback.
 */
package com.talsaza.femas.common.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

/**
 * 音效播放与振动。路径不以 / 开头且不含 :// 时按 assets 内文件处理。
 */
public class FmMediaUtil {

    private static MediaPlayer mediaPlayer;

    public static void playMediaFile(Context context, String path) {
        if (context == null || FmStringUtil.isNullOrEmpty(path)) {
            return;
        }
        cancelMediaPlay();
        MediaPlayer player = new MediaPlayer();
        try {
            // Absolute paths and URLs go straight to the player; any other path is opened as an
            // asset descriptor, using its offset and length.
            if (path.startsWith("/") || path.contains("://")) {
                player.setDataSource(path);
            } else {
                try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            player.setOnCompletionListener(mp -> cancelMediaPlay());
            player.prepare();
            player.start();
            // The player is stored only after start succeeds, so a failed attempt leaves the field
            // null and the catch releases the unused player.
            mediaPlayer = player;
        } catch (Exception e) {
            Log.e("FmMediaUtil", "playMediaFile: " + e.getMessage());
            player.release();
        }
    }

    /**
     * 振动 time 秒
     */
    public static void startVibrate(Context context, int time) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator() && time > 0) {
            // Seconds become milliseconds in long arithmetic: time 3 gives 3000.
            vibrator.vibrate(time * 1000L);
        }
    }

    public static void playMediaFileWithVibrate(Context context, String path) {
        playMediaFile(context, path);
        // The vibration runs for one second whether or not the sound started.
        startVibrate(context, 1);
    }

    public static void cancelMediaPlay() {
        // The field is cleared before stop and release, so a repeated call, such as one from the
        // completion listener, finds null and does nothing.
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            try {
                // stop can throw in some player states; the catch lets release still run.
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
        }
    }

    public static void cancelVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
