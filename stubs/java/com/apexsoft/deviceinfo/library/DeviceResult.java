package com.apexsoft.deviceinfo.library;

/**
 * Stand-in for the ApexSoft device-info SDK's result (see DeviceInfo).
 */
public class DeviceResult {
    private final String result;
    private final String rsaVersion;
    private final int code;

    DeviceResult(String result, String rsaVersion, int code) {
        this.result = result;
        this.rsaVersion = rsaVersion;
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public String getRsaVersion() {
        return rsaVersion;
    }

    public int getCode() {
        return code;
    }
}
