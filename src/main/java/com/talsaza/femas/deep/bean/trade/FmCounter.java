/*
 * Gson model of one counter entry that is read-only once deserialized: the annotations map the
 * capitalized response keys to the fields, and only getters are exposed.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 柜台（1020 应答）。PlatformType 决定登录前的深度监管采集方式。
 */
public class FmCounter {
    /**
     * CounterID is an int while BrokerID is a string, so a non-numeric CounterID in the response
     * makes Gson fail to parse the entry.
     */
    @SerializedName("CounterID")
    private int counterID;
    @SerializedName("BrokerID")
    private String brokerID;
    @SerializedName("BrokerName")
    private String brokerName;
    @SerializedName("PlatformType")
    private String platformType;
    @SerializedName("Remark")
    private String remark;
    @SerializedName("AppID")
    private String appID;

    public int getCounterID() {
        return counterID;
    }

    public String getBrokerID() {
        return brokerID;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public String getPlatformType() {
        return platformType;
    }

    public String getRemark() {
        return remark;
    }

    public String getAppID() {
        return appID;
    }
}
