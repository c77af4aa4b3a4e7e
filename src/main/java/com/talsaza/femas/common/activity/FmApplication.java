package com.talsaza.femas.common.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.talsaza.femas.common.manager.FmBroadcastManager;
import com.talsaza.femas.common.view.dialog.PolicyDialog;

/**
 * Base application. In the main process it runs initMainProcessAfterUserAgree once the privacy
 * policy is accepted: at once when it already is, else when the splash broadcasts
 * "AGREE_APP_RULE". The splash broadcasts on every start, so the init may run more than once.
 */
public class FmApplication extends Application {

    public static final String ACTION_AGREE_APP_RULE = "AGREE_APP_RULE";

    @Override
    public void onCreate() {
        super.onCreate();
        if (!isMainProcess()) {
            return;
        }
        if (PolicyDialog.checkPolicyRule(this)) {
            initMainProcessAfterUserAgree();
            return;
        }
        FmBroadcastManager.listen(this, new String[]{ACTION_AGREE_APP_RULE}, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                initMainProcessAfterUserAgree();
            }
        });
    }

    /**
     * 用户同意隐私政策后，主进程的初始化
     */
    protected void initMainProcessAfterUserAgree() {
    }

    private boolean isMainProcess() {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        // An unknown name counts as the main process.
        return processName == null || processName.equals(getPackageName());
    }
}
