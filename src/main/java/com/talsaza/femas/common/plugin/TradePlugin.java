/*
 * Sets or clears the trade online-notification timer on FemasBaseApi: action 1001 sets it from a
 * minute count, and destroy clears it.
 */
package com.talsaza.femas.common.plugin;

import com.talsaza.femas.common.api.FemasBaseApi;

import pluginsupport.PluginSyncHelper;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

import app.resource.LogUtil;

public class TradePlugin implements INativePlugin {

    private static final String TAG = TradePlugin.class.getSimpleName();

    @Override
    public void execute(PluginContext context, String action, String request) {
        LogUtil.print(TAG, "execute: " + action);
        if ("1001".equals(action)) { // 设置 onOnline 通知时间
            setOnlineTimerMinutes(request);
        }
    }

    private void clearOnlineTimer() {
        FemasBaseApi.getInstance().clearTradeOnlineTimer();
    }

    private void setOnlineTimerMinutes(String minute) {
        try {
            // Minutes become milliseconds, so "5" gives 300000; a non-numeric value is caught and
            // printed and leaves the timer unchanged.
            int timer = Integer.parseInt(minute) * 60000;
            FemasBaseApi.getInstance().setTradeOnlineTimer(timer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String executeSync(PluginContext pluginContext, String action, String params) {
        return PluginSyncHelper.invoke(this, pluginContext, action, params);
    }

    @Override
    public void destroy() {
        clearOnlineTimer();
        LogUtil.print(TAG, "destroy.");
    }
}
