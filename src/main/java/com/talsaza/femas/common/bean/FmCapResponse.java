/*
 * Holds a response's data map and error code; no code here assigns them, so both stay null unless
 * filled externally.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.HashMap;

public class FmCapResponse implements Serializable {
    private HashMap<String, Object> data;
    private String errorCode;

    public HashMap<String, Object> getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
