/*
 * Mutable holder for one collection result: the collected string is fixed at construction, and the
 * other fields are filled in afterwards through setters.
 */
package com.talsaza.femas.deep.bean;

/**
 * 深度监管采集结果：采集串、密钥版本、状态码、采集方式及终端 IP、MAC。
 * Sent to the page as Gson JSON, so the field names are the page's keys.
 */
public class DeepSupervise {
    /**
     * Final and the only constructor argument, so every result carries its collect string even
     * when all the other fields are null.
     */
    private final String collectInfo;
    private String keyVersion;
    /**
     * Has no getter, so it leaves this object only through serialization; a value that was never
     * set stays 0.
     */
    private int code;
    private String type;
    private String ip;
    private String mac;

    public DeepSupervise(String collectInfo) {
        this.collectInfo = collectInfo;
    }

    public String getCollectInfo() {
        return collectInfo;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
