/*
 * Gson-filled close-check item with no constructor or accessors; its three fields are set only by
 * deserialization.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

/**
 * 平仓校验项（1170 应答的 OffsetList）
 */
public class FmOffSet {
    @SerializedName("InstrumentID")
    private String instrumentID;
    @SerializedName("Direction")
    private String direction;
    @SerializedName("Volume")
    private int volume;
}
