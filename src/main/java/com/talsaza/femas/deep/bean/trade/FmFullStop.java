/*
 * Gson model of a stop order; only the trigger status has a getter, so the instrument and stop
 * price are carried but cannot be read through this class.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 止盈止损条件单（1080 查询，2080 应答）。OrderStatus：0 未触发，1 已触发。
 */
public class FmFullStop {
    @SerializedName("InstrumentID")
    private String instrumentID;
    @SerializedName("StopPrice")
    private double stopPrice;
    @SerializedName("OrderStatus")
    private int orderStatus;

    public int getOrderStatus() {
        return orderStatus;
    }
}
