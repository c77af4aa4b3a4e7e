/*
 * Gson model of the super-price reply: a list of tick offsets per instrument, exposed through its
 * one getter.
 */
package com.talsaza.femas.deep.bean.trade;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 超价档位（1174 应答）
 */
public class FmSuperPriceResp {
    @SerializedName("SuperList")
    private List<SuperPrice> superList;

    /**
     * Null when the reply has no SuperList key.
     */
    public List<SuperPrice> getSuperList() {
        return superList;
    }

    public static class SuperPrice {
        @SerializedName("InstrumentID")
        private String instrumentID;
        @SerializedName("SuperTick")
        private int superTick;
    }
}
