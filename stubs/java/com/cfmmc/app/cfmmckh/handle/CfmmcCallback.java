package com.cfmmc.app.cfmmckh.handle;

/**
 * Stand-in for the account-opening SDK's result callback (the SDK is not served by any registry).
 * The account screen hands its final code and message to it when it closes.
 */
public interface CfmmcCallback {
    void cfmmcBack(int code, String message);
}
