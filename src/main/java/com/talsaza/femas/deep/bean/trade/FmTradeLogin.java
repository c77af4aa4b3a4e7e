/*
 * Immutable login request body that Gson writes under the capitalized keys; all twelve fields are
 * final, are set once through the constructor, and have no getters.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 登录请求（1001）：密码为公钥加密后的密文，附带深度监管采集信息。
 */
public class FmTradeLogin {
    @SerializedName("UserID")
    private final String userID;
    /**
     * Stores exactly what the caller passes; per the class note this must already be the encrypted
     * text, because nothing here encrypts it.
     */
    @SerializedName("Password")
    private final String password;
    @SerializedName("CounterID")
    private final int counterID;
    @SerializedName("DeviceID")
    private final String deviceID;
    @SerializedName("BrokerID")
    private final String brokerID;
    @SerializedName("IP")
    private final String ip;
    @SerializedName("MAC")
    private final String mac;
    @SerializedName("AppID")
    private final String appID;
    @SerializedName("CollectInfo")
    private final String collectInfo;
    @SerializedName("OS")
    private final String os;
    @SerializedName("AppVersion")
    private final String appVersion;
    @SerializedName("TerminalType")
    private final int terminalType;

    /**
     * The arguments are positional and many of them are Strings, so swapping ip and mac, or os and
     * appVersion, still compiles but sends the wrong values.
     */
    public FmTradeLogin(String userID, String password, int counterID, String deviceID, String brokerID, String ip,
                        String mac, String appID, String collectInfo, String os, String appVersion, int terminalType) {
        this.userID = userID;
        this.password = password;
        this.counterID = counterID;
        this.deviceID = deviceID;
        this.brokerID = brokerID;
        this.ip = ip;
        this.mac = mac;
        this.appID = appID;
        this.collectInfo = collectInfo;
        this.os = os;
        this.appVersion = appVersion;
        this.terminalType = terminalType;
    }
}
