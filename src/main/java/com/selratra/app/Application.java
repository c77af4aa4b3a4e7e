/*
 * Sets up the app's library layer once the user has agreed: initMainProcessAfterUserAgree builds a
 * release configuration with debug and dev environment off, then initializes the FemasBaseApi
 * singleton with this application.
 */
package com.selratra.app;

import com.talsaza.femas.common.activity.FmApplication;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.bean.FmBaseConfig;

/**
 * App应用继承类
 *
 */
public class Application extends FmApplication {

    @Override
    protected void initMainProcessAfterUserAgree() {
        FmBaseConfig config = new FmBaseConfig.Builder()
                                              .enableDebug(false)
                                              .isDevEnvironment(false)
                                              .build();
        FemasBaseApi.getInstance().init(this, config);
    }
}
