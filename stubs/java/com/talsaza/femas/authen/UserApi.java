package com.talsaza.femas.authen;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.syvarel.hybridx.utils.DeviceUtil;

/**
 * Stand-in for the market-authentication SDK (terminal authentication for an exchange), which no
 * registry serves. Only the members AuthenPlugin calls: the device id is this device's id, and the
 * authentication info is the company, trading day and device id joined and Base64-encoded, where
 * the real SDK returns the market's own licence text.
 */
public class UserApi {

    private static UserApi instance;

    private final String deviceId;

    private UserApi(Context context) {
        deviceId = DeviceUtil.getDeviceId(context);
    }

    public static synchronized UserApi getInstance(Context context) {
        if (instance == null) {
            instance = new UserApi(context.getApplicationContext());
        }
        return instance;
    }

    public String getMarketAuthenInfo(String company, String tradeDay) {
        if (company == null || company.isEmpty() || tradeDay == null || tradeDay.isEmpty()) {
            return "";
        }
        String info = company + "|" + tradeDay + "|" + deviceId;
        return Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String getDeviceId() {
        return deviceId;
    }
}
