package org.syvarel.hybridx;

import java.io.Serializable;

/**
 * Parameters of the version check: the server, the app key and secret, and the main and sub version
 * codes. Serializable so it can travel as an Intent extra. Strings stay null and ints stay 0 until set.
 */
public class UpdateParams implements Serializable {

    private String server;
    private String appKey;
    private int mainCode;
    private int subCode;
    private String appSecret;

    public void setMainCode(int mainCode) {
        this.mainCode = mainCode;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getMainCode() {
        return mainCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public String getServer() {
        return server;
    }
}
