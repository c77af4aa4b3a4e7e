/*
 * Lets the host app check and request the runtime permissions that collection needs, and tells it
 * when collection has finished.
 */
package com.talsaza.femas.deep.api;

import android.app.Activity;

/**
 * 由宿主接管深度监管的权限检查与申请
 */
public interface IFmDeepPermissionListener {
    boolean hasPermissions(Activity activity, String[] permissions);

    void requestPermissions(Activity activity, String[] permissions);

    void onCollectFinished();
}
