package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A content item of the business server's content system.
 */
public class FmContentData implements Serializable {
    private String errorCode;
    private HashMap<String, Object> data;
}
