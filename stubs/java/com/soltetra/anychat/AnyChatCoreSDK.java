package com.soltetra.anychat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the video-chat vendor's core SDK (a native engine, not served by any registry).
 * It keeps the options and stream settings it is given and takes the video frames fed to it (the
 * last frame and a count per stream); it sends nothing anywhere. CertCheck is the SDK's licence
 * check: this stand-in always refuses it, so only stream 0 runs. openLocalCamera and
 * closeLocalCamera drive AnyChatCamera2Helper the way the SDK does when local video opens.
 */
public class AnyChatCoreSDK {
    private static final String TAG = "AnyChatCoreSDK";
    private static AnyChatCoreSDK instance;
    private static final Map<Integer, Integer> options = new HashMap<>();
    private static final Map<String, Integer> streamInfo = new HashMap<>();

    public static boolean mSensorWorkFine = true;
    /** Input format per stream: {pixfmt, width, height, fps}. */
    public static final Map<Integer, int[]> inputFormats = new HashMap<>();
    public static final Map<Integer, byte[]> lastFrames = new HashMap<>();
    public static final Map<Integer, Integer> frameCounts = new HashMap<>();

    private AnyChatCamera2Helper cameraHelper;

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        return instance == null ? instance = new AnyChatCoreSDK() : instance;
    }

    public static void Log(String message) {
        Log.i(TAG, message);
    }

    public static synchronized void SetSDKOptionInt(int option, int value) {
        options.put(option, value);
    }

    public static synchronized int GetSDKOptionInt(int option) {
        Integer value = options.get(option);
        return value == null ? 0 : value;
    }

    public static void SetInputVideoFormat(int pixfmt, int width, int height, int fps, int flags) {
        SetInputVideoFormatEx(0, 0, pixfmt, width, height, fps, flags);
    }

    public static synchronized void SetInputVideoFormatEx(int stream, int codecId, int pixfmt, int width, int height, int fps, int flags) {
        inputFormats.put(stream, new int[]{pixfmt, width, height, fps});
    }

    public static void InputVideoData(byte[] data, int len, int timeStamp) {
        InputVideoDataEx(0, data, len, timeStamp, 0);
    }

    /** Takes a frame of a stream whose input format is set and whose external capture (option 26) is on. */
    public static synchronized void InputVideoDataEx(int stream, byte[] data, int len, int timeStamp, int flags) {
        int external = stream == 0 ? GetSDKOptionInt(26) : streamInfo.getOrDefault(-1 + "/" + stream + "/" + 26, 0);
        int[] format = inputFormats.get(stream);
        if (external != 1 || format == null || len < format[1] * format[2] * 3 / 2) return;
        byte[] frame = new byte[len];
        System.arraycopy(data, 0, frame, 0, len);
        lastFrames.put(stream, frame);
        frameCounts.put(stream, frameCounts.getOrDefault(stream, 0) + 1);
    }

    public synchronized int GetUserStreamInfoInt(int userId, int stream, int info) {
        return streamInfo.getOrDefault(userId + "/" + stream + "/" + info, 0);
    }

    public synchronized void SetUserStreamInfoInt(int userId, int stream, int info, int value) {
        streamInfo.put(userId + "/" + stream + "/" + info, value);
    }

    /** The licence check: always refused here (non-zero), as no licence can be had. */
    public int CertCheck(int type, int feature) {
        return -1;
    }

    /** Opens local video on stream 0: the camera at the preferred size, capture on. */
    public void openLocalCamera(Activity activity, int width, int height) {
        SetSDKOptionInt(38, width);
        SetSDKOptionInt(39, height);
        cameraHelper = new AnyChatCamera2Helper();
        cameraHelper.SetContext(activity);
        cameraHelper.InitCamera(width, height);
        cameraHelper.CaptureControl(true);
    }

    public void closeLocalCamera() {
        if (cameraHelper == null) return;
        cameraHelper.CaptureControl(false);
        cameraHelper.CloseCamera();
        cameraHelper = null;
    }
}
