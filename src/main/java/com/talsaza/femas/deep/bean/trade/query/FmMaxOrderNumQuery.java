/*
 * Immutable body asking for the maximum order volume for one instrument, direction and limit price
 * under a given user and broker.
 */
package com.talsaza.femas.deep.bean.trade.query;

import com.google.gson.annotations.SerializedName;

/**
 * 最大下单量查询（1016）
 */
public class FmMaxOrderNumQuery {
    @SerializedName("UserID")
    private final String userID;
    @SerializedName("BrokerID")
    private final String brokerID;
    @SerializedName("InstrumentID")
    private final String instrumentID;
    @SerializedName("Direction")
    private final String direction;
    @SerializedName("LimitPrice")
    private final double limitPrice;

    /**
     * The price is one of the inputs, so a different limit price needs a new query.
     */
    public FmMaxOrderNumQuery(String userID, String brokerID, String instrumentID, String direction, double limitPrice) {
        this.userID = userID;
        this.brokerID = brokerID;
        this.instrumentID = instrumentID;
        this.direction = direction;
        this.limitPrice = limitPrice;
    }
}
