/*
 * Immutable body shared by several queries and keyed by user and broker; the instrument ID may be
 * null, and because Gson omits null fields by default, that key is then left out.
 */
package com.talsaza.femas.deep.bean.trade.query;

import com.google.gson.annotations.SerializedName;

/**
 * 按账户（可选合约）查询：持仓、套利持仓、平仓校验。
 */
public class FmTradeQuery {
    @SerializedName("UserID")
    private final String userID;
    @SerializedName("BrokerID")
    private final String brokerID;
    @SerializedName("InstrumentID")
    private final String instrumentID;

    public FmTradeQuery(String userID, String brokerID, String instrumentID) {
        this.userID = userID;
        this.brokerID = brokerID;
        this.instrumentID = instrumentID;
    }
}
