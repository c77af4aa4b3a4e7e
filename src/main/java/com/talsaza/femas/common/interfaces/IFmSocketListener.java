/*
 * Socket callbacks keyed by a byte type. Open, reopen and text messages must be implemented;
 * binary messages and the disconnect tip default to doing nothing.
 */
package com.talsaza.femas.common.interfaces;

import okio.ByteString;

/**
 * 长连接事件监听
 */
public interface IFmSocketListener {
    void onOpen(byte socketType);

    void onReconnectOpen(byte socketType);

    void onMessage(byte socketType, String text);

    default void onMessage(byte socketType, ByteString bytes) {
    }

    /**
     * 断线后重连未能及时恢复时调用
     */
    default void showDisconnectTip(byte socketType) {
    }
}
