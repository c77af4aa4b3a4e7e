package com.talsaza.femas.common.bean;

import java.io.Serializable;

/**
 * The latest H5 package of the business server's version manager: its version (the package
 * signature) and download URL.
 */
public class FmHotUpdateResponse implements Serializable {
    private String errorCode;
    private Data data;

    public String getErrorCode() {
        return errorCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private String version;
        private String url;

        public String getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }
    }
}
