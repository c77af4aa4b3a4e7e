/*
 * Immutable body holding only the instrument ID, which Gson writes as InstrumentID.
 */
package com.talsaza.femas.deep.bean.trade.query;

import com.google.gson.annotations.SerializedName;

/**
 * 超价档位查询（1174）
 */
public class FmSuperPriceQuery {
    @SerializedName("InstrumentID")
    private final String instrumentID;

    public FmSuperPriceQuery(String instrumentID) {
        this.instrumentID = instrumentID;
    }
}
