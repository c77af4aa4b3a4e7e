/*
 * Envelope that pairs a function number and a request number with any request body.
 */
package com.talsaza.femas.deep.bean.trade;

/**
 * 交易请求帧：功能号、请求号和请求内容。
 */
public class FmTradeRequest {
    /**
     * These fields use underscores and have no SerializedName, so Gson writes func_id, request_id
     * and data exactly as named.
     */
    private final int func_id;
    private final int request_id;
    private final Object data;

    public FmTradeRequest(int funcId, int requestId, Object data) {
        this.func_id = funcId;
        this.request_id = requestId;
        this.data = data;
    }
}
