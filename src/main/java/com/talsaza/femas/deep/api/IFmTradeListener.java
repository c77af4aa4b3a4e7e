/*
 * One callback type shared by every trade call, so callers must cast data according to the request
 * they made.
 */
package com.talsaza.femas.deep.api;

/**
 * 交易请求回调：成功时 data 为应答内容（字符串、数量、列表或对象），失败时为错误码或提示。
 */
public interface IFmTradeListener {
    void callBack(boolean successful, Object data);
}
