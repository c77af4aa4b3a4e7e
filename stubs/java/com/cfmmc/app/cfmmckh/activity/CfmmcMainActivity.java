package com.cfmmc.app.cfmmckh.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cfmmc.app.cfmmckh.handle.CfmmcCallback;
import com.wellebex.khylib.common.VersionControl;
import com.wellebex.khylib.handle.KhyHandle;
import com.wellebex.khylib.manager.PhotoManager;

import org.json.JSONObject;

/**
 * Stand-in for the account-opening SDK's screen (the SDK is not served by any registry). It shows
 * the account page at the "cfmmcUrl" extra in a WebView run by KhyHandle (loading view, errors,
 * calls into the page), and serves the page's picture, signature and QR-code requests through
 * PhotoManager (window.khy: photo(name, type), qrCode(), close(code, message)); results go back to
 * the page's onPhotoResult / onQrCodeResult. On close the "cfmmcCallback" extra gets the code.
 */
public class CfmmcMainActivity extends Activity {
    private CfmmcCallback callback;
    private WebView webView;
    private KhyHandle handle;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        callback = (CfmmcCallback) intent.getSerializableExtra("cfmmcCallback");
        String url = intent.getStringExtra("cfmmcUrl");
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        handle = KhyHandle.getKhyHandle();
        handle.setActivity(this);
        handle.setLayout(layout);
        handle.setWebView(webView, url);
        handle.setChannel(intent.getStringExtra("channel"));
        handle.setAppVersion(VersionControl.CFMMC_APP_VERSION);
        PhotoManager.initInstance(this).setWritePadResult(image -> photoResult(0, image));
        webView.addJavascriptInterface(new PageBridge(), "khy");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handle.sendEmptyMessage(-101);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) handle.sendEmptyMessage(-102);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError error) {
                handle.setSslErrorHandler(sslErrorHandler);
                sslErrorHandler.cancel();
                handle.sendEmptyMessage(-105);
            }
        });
        handle.sendEmptyMessage(-100);
        webView.loadUrl(url);
    }

    /** The page's calls; they arrive off the main thread. */
    public class PageBridge {
        @JavascriptInterface
        public void photo(final String fileName, final int pictureType) {
            runOnUiThread(() -> PhotoManager.initInstance(CfmmcMainActivity.this).photoSelectDialog(fileName, pictureType));
        }

        @JavascriptInterface
        public void qrCode() {
            runOnUiThread(() -> PhotoManager.initInstance(CfmmcMainActivity.this).qrCode());
        }

        @JavascriptInterface
        public void close(final int code, final String message) {
            runOnUiThread(() -> CfmmcMainActivity.this.close(code, message));
        }
    }

    private void photoResult(int requestCode, String image) {
        try {
            handle.callJsonJSFunc("onPhotoResult", new JSONObject().put("requestCode", requestCode).put("image", image));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoManager photoManager = PhotoManager.initInstance(this);
        if (requestCode == 9990 || requestCode == 9991) {
            photoResult(requestCode, photoManager.getImageResultByData(requestCode, resultCode, data, 1280, 1280, 80));
        } else if (requestCode == 9992) {
            String text = photoManager.getResultByData(requestCode, resultCode, data);
            handle.callJSFunc("onQrCodeResult(" + JSONObject.quote(text == null ? "" : text) + ")");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && requestCode == 7700) PhotoManager.initInstance(this).takePicture();
        if (granted && requestCode == 7704) PhotoManager.initInstance(this).qrCode();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else close(-1, "cancel");
    }

    private void close(int code, String message) {
        if (closed) return;
        closed = true;
        if (callback != null) callback.cfmmcBack(code, message);
        setResult(code == 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handle.activity == this) {
            handle.removeCallbacksAndMessages(null);
            handle.setActivity(null);
        }
        webView.destroy();
    }
}
