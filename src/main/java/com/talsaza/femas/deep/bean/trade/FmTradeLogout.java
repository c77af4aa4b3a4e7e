/*
 * Immutable logout request body that identifies the session by user, counter, device and broker;
 * Gson writes the four final fields under their annotated keys.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 退出请求（1002）
 */
public class FmTradeLogout {
    @SerializedName("UserID")
    private final String userID;
    @SerializedName("CounterID")
    private final int counterID;
    @SerializedName("DeviceID")
    private final String deviceID;
    @SerializedName("BrokerID")
    private final String brokerID;

    public FmTradeLogout(String userID, int counterID, String deviceID, String brokerID) {
        this.userID = userID;
        this.counterID = counterID;
        this.deviceID = deviceID;
        this.brokerID = brokerID;
    }
}
