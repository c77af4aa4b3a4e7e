/*
 * Immutable stop-order query body; its type field picks which orders to return, using the
 * constants declared here.
 */
package com.talsaza.femas.deep.bean.trade.query;

import com.google.gson.annotations.SerializedName;

/**
 * 止盈止损条件单查询（1080），按状态筛选。
 */
public class FmFullStopQuery {
    /**
     * These filter codes form a separate scale from FmFullStop's OrderStatus, so a status value
     * cannot be reused as a type.
     */
    public static final int FEMAS_FULL_STOP_TYPE_ALL = 0;
    public static final int FEMAS_FULL_STOP_TYPE_NO = 1;
    public static final int FEMAS_FULL_STOP_TYPE_DONE = 2;

    @SerializedName("UserID")
    private final String userID;
    @SerializedName("BrokerID")
    private final String brokerID;
    @SerializedName("Type")
    private final int type;

    public FmFullStopQuery(String userID, String brokerID, int type) {
        this.userID = userID;
        this.brokerID = brokerID;
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
