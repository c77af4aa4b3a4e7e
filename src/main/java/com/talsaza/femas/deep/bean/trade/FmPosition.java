/*
 * Gson-filled position record with no accessors; its instrument, direction and volume are set only
 * by deserialization.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 持仓（1007 查询，2007 应答）
 */
public class FmPosition {
    @SerializedName("InstrumentID")
    private String instrumentID;
    @SerializedName("Direction")
    private String direction;
    @SerializedName("Volume")
    private int volume;
}
