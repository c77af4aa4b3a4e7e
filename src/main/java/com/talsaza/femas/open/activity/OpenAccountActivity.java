/*
 * Thin launcher activity: it asks OpenPlugin for the account page's intent, starts that page for a
 * result, and passes the result back to its own caller before finishing.
 */
package com.talsaza.femas.open.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsaza.femas.open.plugin.OpenPlugin;

/**
 * 开户入口：由 action com.talsaza.femas.open.action.OPEN_ACTIVITY 启动，"params" 与 OpenPlugin 相同
 * ({brokerId, channel, mobileUser | phone})。按 OpenPlugin 的方式打开开户云，开户页结束（或提示关闭）后返回结果。
 */
public class OpenAccountActivity extends Activity {
    private static final int REQUEST_CFMMC = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity skips the launch so the page is not started a second time; the
        // pending result still arrives through onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        new OpenPlugin().goCfmmc(this, getIntent().getStringExtra("params"), (successful, value, cfmmcIntent) -> {
            // A success that comes with a null intent is handled like a failure, returning
            // RESULT_CANCELED with the plugin's value.
            if (successful && cfmmcIntent != null) {
                startActivityForResult(cfmmcIntent, REQUEST_CFMMC);
            } else {
                setResult(RESULT_CANCELED, new Intent().putExtra("value", value));
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CFMMC) {
            // Passes the page's result code and data unchanged to this activity's caller.
            setResult(resultCode, data);
            finish();
        }
    }
}
