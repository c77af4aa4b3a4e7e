/*
 * Callback for trade connection events; each method gets the byte telling which socket raised it.
 */
package trade;

import com.talsaza.femas.deep.bean.trade.FmTradeResp;

/**
 * 交易长连接事件：连接打开、断线重连打开，以及每条非心跳的推送或应答。
 */
public interface ConnectionCallback {
    void onOpen(byte socketType);

    void onReconnectOpen(byte socketType);

    void onResponse(byte socketType, FmTradeResp response);
}
