/*
 * Remote H5 page container that lets FmPermissionHelper take the permission results it started
 * before the RemoteActivity parent sees them.
 */
package com.talsaza.femas.common.activity;

import com.talsaza.femas.common.util.FmPermissionHelper;

import org.syvarel.hybridx.RemoteActivity;

/**
 * App侧远程H5网页容器（FmPageManager.openRemoteH5 打开）
 */
public class FmRemoteActivity extends RemoteActivity {

    // 插件（FmPermissionHelper）发起的权限申请先交给它处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A true return means the helper handled the code, so the parent is skipped.
        if (!FmPermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
