package com.weldeno.custom.verify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Stand-in for the face-verify vendor's H5 helper (not served by any registry). It sets up the
 * WebView for the face-verify page, treats requests from that page's own origin as the face-verify
 * page, records the video a "video" file input asks for (request code 17) and hands it back.
 */
public class WBH5FaceVerifySDK {
    private static final int VIDEO_REQUEST = 17;
    private static WBH5FaceVerifySDK instance;

    private WebView webView;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    public static synchronized WBH5FaceVerifySDK getInstance() {
        return instance == null ? instance = new WBH5FaceVerifySDK() : instance;
    }

    public void setWebViewSettings(WebView webView, Context context) {
        this.webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
    }

    /** True when origin is the origin of the page the face-verify WebView shows. */
    public boolean isTencentH5FaceVerify(String origin) {
        if (origin == null || webView == null || webView.getUrl() == null) return false;
        Uri page = Uri.parse(webView.getUrl());
        Uri from = Uri.parse(origin);
        return page.getScheme() != null && page.getScheme().equals(from.getScheme())
                && page.getHost() != null && page.getHost().equals(from.getHost()) && page.getPort() == from.getPort();
    }

    /** True when a file input asks for a video, which the face-verify page records. */
    public boolean isTencentH5FaceVerify(WebView webView, WebChromeClient.FileChooserParams params, String acceptType) {
        String type = acceptType;
        if (type == null && params != null && params.getAcceptTypes() != null && params.getAcceptTypes().length > 0) {
            type = params.getAcceptTypes()[0];
        }
        return type != null && type.startsWith("video");
    }

    public void setmUploadMessage(ValueCallback<Uri> uploadMessage) {
        mUploadMessage = uploadMessage;
    }

    public void setmUploadCallbackAboveL(ValueCallback<Uri[]> uploadCallbackAboveL) {
        mUploadCallbackAboveL = uploadCallbackAboveL;
    }

    public boolean recordVideoForApiBelow21(ValueCallback<Uri> uploadMessage, String acceptType, Activity activity) {
        if (!isTencentH5FaceVerify(null, null, acceptType)) return false;
        mUploadMessage = uploadMessage;
        return recordVideo(activity);
    }

    public boolean recordVideoForApi21(WebView webView, ValueCallback<Uri[]> filePathCallback, Activity activity,
                                       WebChromeClient.FileChooserParams params) {
        if (!isTencentH5FaceVerify(webView, params, null)) return false;
        mUploadCallbackAboveL = filePathCallback;
        return recordVideo(activity);
    }

    private boolean recordVideo(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        try {
            activity.startActivityForResult(intent, VIDEO_REQUEST);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Hands the recorded video, or null when cancelled, to the waiting file input. */
    public boolean receiveH5FaceVerifyResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VIDEO_REQUEST) return false;
        Uri video = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(video == null ? null : new Uri[]{video});
            mUploadCallbackAboveL = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(video);
            mUploadMessage = null;
        }
        return true;
    }
}
