/*
 * Saved trade-user record: the user, counter and broker IDs can be changed through setters, while
 * broker name, remark and platform type are final and fixed at construction; Gson uses the
 * annotated keys.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 登录成功后保存在 "TRADE_USER" 文件中的交易用户。
 */
public class FmTradeUser {
    @SerializedName("UserID")
    private String userID;
    @SerializedName("CounterID")
    private int counterID;
    @SerializedName("BrokerID")
    private String brokerID;
    /**
     * Final with no getter, so these three fields reach other code only through serialization.
     */
    @SerializedName("BrokerName")
    private final String brokerName;
    @SerializedName("Remark")
    private final String remark;
    @SerializedName("PlatformType")
    private final String platformType;

    /**
     * All six values are taken here; afterwards the setters can change only the three IDs.
     */
    public FmTradeUser(String userID, int counterID, String brokerID, String brokerName, String remark, String platformType) {
        this.userID = userID;
        this.counterID = counterID;
        this.brokerID = brokerID;
        this.brokerName = brokerName;
        this.remark = remark;
        this.platformType = platformType;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getCounterID() {
        return counterID;
    }

    public void setCounterID(int counterID) {
        this.counterID = counterID;
    }

    public String getBrokerID() {
        return brokerID;
    }

    public void setBrokerID(String brokerID) {
        this.brokerID = brokerID;
    }
}
