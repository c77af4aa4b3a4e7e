/*
 * Customizes the splash screen inherited from FmSplashActivity: it returns true from
 * isCheckDeviceRooted, stamps the release time before the hybrid main page launches, and opens the
 * remote privacy policy and user agreement pages.
 */
package com.selratra.app;

import android.content.Context;

import com.talsaza.femas.common.activity.FmSplashActivity;
import com.talsaza.femas.common.bean.FmAppVersionInfo;
import com.talsaza.femas.common.manager.FmPageManager;

/**
 * App侧主App闪屏页面
 *
 */
public class MainActivity extends FmSplashActivity {

    @Override
    protected boolean isCheckDeviceRooted() {
        return true;
    }

    @Override
    public void launchHybridH5MainPage(String mainPageUrl, FmAppVersionInfo.Builder versionInfoBuilder, String params) {
        //设置当前版本的发布时间
        versionInfoBuilder.currentReleaseTime(getString(com.selratra.android.R.string.release_time));
        // Ignores the caller's params and always passes fixed JSON marking the page as the main
        // page with its top bar hidden.
        super.launchHybridH5MainPage(mainPageUrl, versionInfoBuilder, "{\"isMainPage\":true,\"topBarVisibility\":\"hidden\"}");
    }

    @Override
    public void onPrivacyPolicyClick(Context context) {
        FmPageManager.openRemoteH5(this, "https://app.example:9090/policy/policy.html", "{\"title\":\"隐私政策\"}");
    }

    @Override
    public void onUserAgreementClick(Context context) {
        FmPageManager.openRemoteH5(this, "https://app.example:9090/policy/client.html", "{\"title\":\"用户协议\"}");
    }
}
