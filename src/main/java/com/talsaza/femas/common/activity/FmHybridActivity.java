/*
 * Creates its CXHybridJsBridge after the parent onCreate has run, and releases it in onDestroy
 * before the parent tears down. Permission results go to FmPermissionHelper first.
 */
package com.talsaza.femas.common.activity;

import android.os.Bundle;

import com.talsaza.femas.common.api.impl.CXHybridJsBridge;
import com.talsaza.femas.common.util.FmPermissionHelper;

import org.syvarel.hybridx.HybridActivity;

/**
 * App侧H5页面容器：HybridX的页面，另有App自己的JS对象window.FmHybridBridge
 */
public class FmHybridActivity extends HybridActivity {

    private CXHybridJsBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsBridge = new CXHybridJsBridge(this, getHybridView().getWebView());
        getHybridView().addJavascriptInterface(jsBridge, "FmHybridBridge");
    }

    // 插件（FmPermissionHelper）发起的权限申请先交给它处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results that FmPermissionHelper does not claim (it returns false) reach the parent.
        if (!FmPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // The null check and reset make a repeated call harmless and drop the reference to the
        // bridge.
        if (jsBridge != null) {
            jsBridge.destroy();
            jsBridge = null;
        }
        super.onDestroy();
    }
}
