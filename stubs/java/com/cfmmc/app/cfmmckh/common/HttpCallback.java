package com.cfmmc.app.cfmmckh.common;

import java.util.Map;

/**
 * Stand-in for the account-opening SDK's route callback: the reply of the account service as a
 * map of strings, or a failure message.
 */
public interface HttpCallback {
    void fail(String message);

    void success(Map<String, Object> info);
}
