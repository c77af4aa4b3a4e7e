/*
 * Shows a face-verification web page in an HxWebView and passes its camera and file requests to
 * WBH5FaceVerifySDK. initWebView loads the "url" field of the JSON "params" extra, with
 * face-verification tokens appended to the user agent. H5FaceWebChromeClient saves the page's
 * PermissionRequest or file-chooser callback, then calls requestCameraPermission. That method
 * obtains camera, microphone and storage permissions and then enters either the new mode, which
 * grants the web request, or the old mode, which records video through the SDK. Results come back
 * through onActivityResult by request code, where the shared uploadCallback and
 * belowApi21Requested are read back.
 */
package com.weldeno.custom.verify;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talsaza.femas.common.activity.FmRemoteActivity;
import com.talsaza.femas.common.manager.FmPageManager;
import com.talsaza.femas.common.util.FmGsonUtil;
import com.talsaza.femas.common.util.FmPermissionHelper;

import org.syvarel.hybridx.views.HxWebView;

/**
 * 人脸核身页面
 *
 */
public class FaceVerifyActivity extends FmRemoteActivity {

    private static final String TAG = "FaceVerifyActivity";

    /**
     * Created in initWebView during onCreate; requestCameraPermission dereferences it, so that
     * method must not run before onCreate.
     */
    private H5FaceWebChromeClient chromeClient;
    //H5刷脸需要的权限
    private String[] requiredPermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    //根据不同的场景，记录当次权限申请的类型
    private boolean belowApi21Requested;

    private HxWebView webView;
    AlertDialog dialog;

    /**
     * Shared with the inner client: onShowFileChooser sets it, enterOldModeFaceVerify passes it to
     * the SDK, and the 6688 result branch delivers and clears it.
     */
    private ValueCallback<Uri[]> uploadCallback;

    /**
     * Keeps what the page's latest request left behind (PermissionRequest, old-style upload
     * callback and accept type, chooser params and WebView) so the entry methods can use it once
     * permissions come through.
     */
    class H5FaceWebChromeClient extends WebChromeClient {
        private static final String TAG = "H5FaceWebChromeClient";

        private final FaceVerifyActivity activity;
        private String acceptType;
        private PermissionRequest permissionRequest;
        private ValueCallback<Uri> uploadMessage;
        private WebChromeClient.FileChooserParams fileChooserParams;
        private WebView webView;

        public H5FaceWebChromeClient(FaceVerifyActivity activity) {
            this.activity = activity;
        }

        /**
         * @param belowApi21 为 true 时使用 openFileChooser 记录的回调，否则使用 onShowFileChooser 记录的回调
         */
        public boolean enterOldModeFaceVerify(boolean belowApi21) {
            Log.d(TAG, "enterOldFaceVerify");
            // Returns true only if the SDK accepts the recording request; requestCameraPermission
            // discards the result.
            if (belowApi21) {
                if (WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(uploadMessage, acceptType, activity)) {
                    return true;
                }
            } else {
                if (WBH5FaceVerifySDK.getInstance().recordVideoForApi21(webView, uploadCallback, activity, fileChooserParams)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 进入新版的人脸核身
         */
        public void enterTrtcFaceVerify() {
            Log.d(TAG, "enterTrtcFaceVerify");

            // PermissionRequest exists from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                // 1、权限开放
                if (permissionRequest != null && permissionRequest.getOrigin() != null) {
                    Log.d(TAG, "enterTrtcFaceVerify getOrigin()!=null");
                    // Grants every resource the page asked for, but only when the SDK recognizes
                    // the origin; otherwise the request is left neither granted nor denied.
                    if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(permissionRequest.getOrigin().toString())) {
                        //开放相应的权限
                        Log.d(TAG, "enterTrtcFaceVerify 授权成功");
                        permissionRequest.grant(permissionRequest.getResources());
                    } else {
                        Log.d(TAG, "enterTrtcFaceVerify 授权成识别");
                    }
                } else if (permissionRequest == null) {
                    Log.d(TAG, "enterTrtcFaceVerify request==null");
                    if (webView != null && webView.canGoBack()) {//返回
                        webView.goBack();
                    }
                }
            }
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
            // Every confirm dialog is accepted without showing anything, and returning true stops
            // the WebView from showing its own.
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (request == null) {
                return;
            }
            // Requests from origins the SDK does not recognize are ignored here, so they are
            // neither granted nor denied; recognized ones are kept for enterTrtcFaceVerify after
            // the permission step.
            if (request.getOrigin() != null && WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(request.getOrigin().toString())) {
                Log.d(TAG, "onPermissionRequest 发起腾讯h5刷脸的相机授权");
                permissionRequest = request;
                if (this.activity != null) {
                    // The false second argument is only saved into belowApi21Requested; new mode
                    // does not use it.
                    this.activity.requestCameraPermission(true, false);
                }
            }
        }

        /**
         * 在 Android 5.0 及更高版本的系统上，也可以通过这个 onShowFileChooser 方法来触发文件选择事件。
         * @param filePathCallback 成功选择文件时要调用的回调
         * @param fileChooserParams 代表当前 WebView 请求被处理的参数
         * @return 如果filePathCallback被消费则为真，否则为假
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                Log.d(TAG, "onShowFileChooser-------acceptType=" + fileChooserParams.getAcceptTypes()[0]);
            } else {
                Log.d(TAG, "onShowFileChooser-------acceptType=null");
            }

            // Saving the callback on the activity field lets the 6688 branch of onActivityResult
            // deliver the result; the SDK gets the same callback through setmUploadCallbackAboveL.
            this.webView = webView;
            uploadCallback = filePathCallback;
            this.fileChooserParams = fileChooserParams;
            WBH5FaceVerifySDK.getInstance().setmUploadCallbackAboveL(filePathCallback);
            Intent intent = fileChooserParams.createIntent();
            try {
                if (this.activity != null) {
                    // 6688 must match the branch in onActivityResult that hands the chosen files
                    // to uploadCallback. A request code of this activity must fit in 16 bits.
                    this.activity.startActivityForResult(intent, 6688);
                }
            } catch (ActivityNotFoundException e) {
                // With no app to handle the chooser intent, the callback is dropped and false
                // tells the WebView the chooser was not handled.
                uploadCallback = null;
                return false;
            }
            return true;
        }

        // 旧版 WebView 的文件选择入口
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            Log.d(TAG, "openFileChooser-------acceptType=" + acceptType);
            // 设置腾讯的刷脸信息
            if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(null, null, acceptType)) {
                uploadMessage = valueCallback;
                this.acceptType = acceptType;
                WBH5FaceVerifySDK.getInstance().setmUploadMessage(valueCallback);

                if (this.activity != null) {
                    this.activity.requestCameraPermission(false, true);
                }
            }
        }
    }

    private void initWebView() {
        webView = findViewById(com.selratra.android.R.id.web_view);

        //在系统的UA信息后加入刷脸相应的UA信息
        WebSettings settings = webView.getSettings();
        // The tokens are appended to the system value, so a default UA ending in "Mobile
        // Safari/537.36" becomes that plus " HybridX/Android;kyc/h5face;kyc/2.0"; it is set before
        // loadUrl so the first request carries it.
        String userAgent = settings.getUserAgentString() + " HybridX/Android;kyc/h5face;kyc/2.0";
        settings.setUserAgentString(userAgent);
        Log.d(TAG, "initWebView: UA=" + settings.getUserAgentString());

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                Log.d(TAG, "wbtest onPageFinished():" + url);
            }

            public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
                super.onPageStarted(webview, url, bitmap);
                Log.d(TAG, "wbtest onPageStarted():" + url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e(TAG, "webview访问网址ssl证书无效！取消访问");
                super.onReceivedSslError(view, handler, error);
            }

            public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {
                // Logs the WebView's current URL, not the URL being requested.
                Log.d(TAG, "wbtest shouldOverrideUrlLoading():" + webview.getUrl());
                return super.shouldOverrideUrlLoading(webview, request);
            }
        });

        chromeClient = new H5FaceWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        //由SDK设置WebView，然后加载参数中的网址
        WBH5FaceVerifySDK.getInstance().setWebViewSettings(webView, getApplicationContext());
        String url = FmGsonUtil.fromJson(getIntent().getStringExtra("params")).optString("url");
        webView.loadUrl(url);
    }

    private boolean hasRequiredPermissions() {
        return FmPermissionHelper.hasPermissions(this, requiredPermissions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult --------" + requestCode);
        // super runs first so the base activity sees every result before the codes below are
        // checked.
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 17, 12, 11 and 6688 each take one branch; any other code gets only the base
        // handling.
        if (requestCode == 17) {
            Log.d(TAG, "onActivityResult recordVideo");
            //该行是识别刷脸视频返回的代码，请不要删除
            WBH5FaceVerifySDK.getInstance().receiveH5FaceVerifyResult(requestCode, resultCode, data);
        } else if (requestCode == 12) {
            // Codes 12 and 11 retry the permission step: 12 resumes the new-mode path and 11 the
            // old-mode path, both with the saved belowApi21Requested flag.
            Log.d(TAG, "onActivityResult camera");
            requestCameraPermission(true, belowApi21Requested);
        } else if (requestCode == 11) {
            Log.d(TAG, "onActivityResult cameraAndSome");
            requestCameraPermission(false, belowApi21Requested);
        } else if (requestCode == 6688) {//文件选择返回
            if (uploadCallback != null) {
                // A cancelled pick gives a null result from parseResult, and passing it still
                // completes the callback so the page is not left waiting.
                Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                uploadCallback.onReceiveValue(result);
                // Cleared so a repeated 6688 result cannot call the same callback twice.
                uploadCallback = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏状态
        FmPageManager.onStatusBarSetStyle(this, "dark");
        // Runs after super.onCreate and creates webView and chromeClient, which the lifecycle and
        // key methods below use without null checks.
        initWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (webView != null) {
                // Child views are removed before destroy; errors here are only printed, so the
                // dialog cleanup below still runs.
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //dialog对话框使用完，取消显示，并置空
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and finishes the activity only from the first page;
        // the key is consumed either way.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        //同步webview生命周期
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission helper gets first pick; the base class handles the result only when the
        // helper reports it did not.
        if (!FmPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stops any page load still running once the activity is no longer visible.
        webView.stopLoading();
    }

    /**
     * @param newMode    为 true 时进入新版的人脸核身，否则进入旧模式
     * @param belowApi21 旧模式下传给 enterOldModeFaceVerify 的参数
     */
    public void requestCameraPermission(final boolean newMode, final boolean belowApi21) {
        // 记录本次的模式，在activity返回时再次申请权限使用
        belowApi21Requested = belowApi21;
        // When any permission is missing, a forced request is shown with a rationale message and
        // the listener runs the same entry as the granted branch; newMode and belowApi21 are final
        // so the listener can capture them.
        if (!hasRequiredPermissions()) {
            Log.d(TAG, "checkSelfPermission false");
            FmPermissionHelper.requestForcePermissions(this, requiredPermissions, "应用需要获取相机、麦克风和存储权限", new FmPermissionHelper.OnPermissionListener() {
                public void callBack() {
                    if (newMode) {
                        chromeClient.enterTrtcFaceVerify();
                    } else {
                        chromeClient.enterOldModeFaceVerify(belowApi21);
                    }
                }
            });

        } else {
            Log.d(TAG, "checkSelfPermission true");
            if (newMode) {
                chromeClient.enterTrtcFaceVerify();
            } else {
                chromeClient.enterOldModeFaceVerify(belowApi21);
            }
        }
    }

}
