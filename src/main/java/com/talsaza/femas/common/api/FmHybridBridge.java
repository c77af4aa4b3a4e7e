package com.talsaza.femas.common.api;

/**
 * The app's own calls of its H5 pages, by name, each with a JSON string (CXHybridJsBridge).
 */
public interface FmHybridBridge {
    void goAppStore(String data);

    void closePage(String data);

    void setWeChatShare(String data);

    void openAppPageUrl(String data);

    void execute(String data);
}
