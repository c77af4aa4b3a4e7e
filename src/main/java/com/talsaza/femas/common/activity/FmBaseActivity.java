package com.talsaza.femas.common.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.common.manager.FmStorageManager;
import com.talsaza.femas.common.util.FmStringUtil;
import com.talsaza.femas.common.util.FmSystemInfoUtil;

/**
 * Base of the femas native screens. It sets the layout from setContentView() before a subclass
 * looks up its views, applies full screen and keep-screen-on, and reads the page to open:
 * mPageUri from the extra "uri", else from a deep link (its host and path, e.g.
 * selratra://openAccount?brokerId=1 gives "openAccount"), and mPageParams from the extra
 * "params".
 */
public abstract class FmBaseActivity extends AppCompatActivity {

    protected SharedPreferences sharedPreferences;

    protected String mPageUri;

    protected String mPageParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        FmSystemInfoUtil.setScreenOn(this, isKeepScreenOn());
        sharedPreferences = FmStorageManager.getFmSharedPreferences(this);
        Intent intent = getIntent();
        if (intent != null) {
            mPageUri = intent.getStringExtra("uri");
            mPageParams = intent.getStringExtra("params");
            Uri data = intent.getData();
            if (FmStringUtil.isNullOrEmpty(mPageUri) && data != null) {
                String host = data.getHost() == null ? "" : data.getHost();
                String path = data.getPath() == null ? "" : data.getPath();
                mPageUri = host + path;
            }
        }
        setContentView(setContentView());
    }

    /**
     * @return 页面布局资源ID
     */
    protected abstract int setContentView();

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isKeepScreenOn() {
        return false;
    }
}
