/*
 * Immutable order request body; Gson writes its seven final fields under their annotated keys, and
 * it has no getters.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 报单（1003）。Direction：0 买，1 卖；OffsetFlag：0 开仓，1 平仓。
 */
public class FmTradeOrder {
    @SerializedName("UserID")
    private final String userID;
    @SerializedName("BrokerID")
    private final String brokerID;
    @SerializedName("InstrumentID")
    private final String instrumentID;
    /**
     * Direction and offset are sent as string codes, so pass "0" or "1" as text rather than as an
     * int.
     */
    @SerializedName("Direction")
    private final String direction;
    @SerializedName("OffsetFlag")
    private final String offsetFlag;
    @SerializedName("LimitPrice")
    private final double limitPrice;
    @SerializedName("Volume")
    private final int volume;

    /**
     * Direction comes before offsetFlag, and both are Strings, so swapping them still compiles.
     */
    public FmTradeOrder(String userID, String brokerID, String instrumentID, String direction, String offsetFlag,
                        double limitPrice, int volume) {
        this.userID = userID;
        this.brokerID = brokerID;
        this.instrumentID = instrumentID;
        this.direction = direction;
        this.offsetFlag = offsetFlag;
        this.limitPrice = limitPrice;
        this.volume = volume;
    }
}
