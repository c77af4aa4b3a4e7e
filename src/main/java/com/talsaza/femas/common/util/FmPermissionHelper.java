/*
 * Static permission requester that maps each outgoing request code to its callback and rationale
 * in two shared SparseArrays. request checks current grants first; otherwise it takes a new code
 * and hands off to EasyPermissions. The host Activity must forward its onRequestPermissionsResult
 * here, and that method removes the entry and reports success only when every result is granted.
 * The OnPermissionListener overloads pass on success only and turn a denial into an optional
 * toast.
 */
package com.talsaza.femas.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 运行时权限：已有权限时直接回调，否则发起申请，结果经 onRequestPermissionsResult 回调。
 */
public class FmPermissionHelper {

    public interface PermissionInterface {
        void requestSuccess();

        void requestFailed(String msg);
    }

    public interface OnPermissionListener {
        void callBack();
    }

    /**
     * Codes start at this base and go up by one for each request that is not already granted.
     */
    private static final int BASE_REQUEST_CODE = 0x3f00;
    /**
     * Guarded by synchronizing on PENDING, which also covers RATIONALES and nextCode.
     */
    private static final SparseArray<PermissionInterface> PENDING = new SparseArray<>();
    private static final SparseArray<String> RATIONALES = new SparseArray<>();
    private static int nextCode = BASE_REQUEST_CODE;

    public static boolean hasPermissions(Context context, String[] permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    public static void requestForcePermissions(Activity activity, String[] permissions, String rationale, PermissionInterface listener) {
        // The Activity serves as both the requester and the context.
        request(activity, activity, permissions, rationale, listener);
    }

    public static void requestForcePermissions(Activity activity, String[] permissions, String rationale, OnPermissionListener listener) {
        // No denied text is given, so a refusal shows nothing.
        requestForcePermissions(activity, permissions, rationale, null, listener);
    }

    /**
     * @param requester  Activity 或 Fragment
     * @param deniedText 被拒绝时的提示
     */
    public static void requestForcePermissions(Object requester, String[] permissions, String rationale, String deniedText, OnPermissionListener listener) {
        // A Fragment that is not attached has no context, and request then returns without asking
        // or calling back.
        Context context = requester instanceof Fragment ? ((Fragment) requester).getContext() : (Context) requester;
        request(requester, context, permissions, rationale, new PermissionInterface() {
            @Override
            public void requestSuccess() {
                if (listener != null) {
                    listener.callBack();
                }
            }

            @Override
            public void requestFailed(String msg) {
                if (FmStringUtil.isNotEmpty(deniedText) && context != null) {
                    Toast.makeText(context, deniedText, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static void request(Object requester, Context context, String[] permissions, String rationale, PermissionInterface listener) {
        if (context == null) {
            return;
        }
        // When everything is already granted, success is reported at once and no code is used.
        if (hasPermissions(context, permissions)) {
            if (listener != null) {
                listener.requestSuccess();
            }
            return;
        }
        int code;
        synchronized (PENDING) {
            code = nextCode++;
            // Without a listener the code is still used up but not stored, so its later result
            // returns false here.
            if (listener != null) {
                PENDING.put(code, listener);
                RATIONALES.put(code, rationale);
            }
        }
        if (requester instanceof Fragment) {
            EasyPermissions.requestPermissions((Fragment) requester, rationale, code, permissions);
        } else {
            EasyPermissions.requestPermissions((Activity) requester, rationale, code, permissions);
        }
    }

    /**
     * 转交申请结果
     *
     * @return 是否为本类发起的申请
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionInterface listener;
        String rationale;
        synchronized (PENDING) {
            listener = PENDING.get(requestCode);
            rationale = RATIONALES.get(requestCode);
            if (listener == null) {
                return false;
            }
            // The entry is removed before the callback runs, so a second delivery of the same code
            // returns false.
            PENDING.remove(requestCode);
            RATIONALES.remove(requestCode);
        }
        // An empty result array counts as denied. Otherwise every entry must be granted: {GRANTED,
        // DENIED} fails at index 1.
        boolean granted = grantResults != null && grantResults.length > 0;
        for (int i = 0; granted && i < grantResults.length; i++) {
            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.requestSuccess();
        } else {
            // The rationale text is passed back as the failure message.
            listener.requestFailed(rationale);
        }
        return true;
    }
}
