/*
 * Holds one snapshot of terminal information as strings, plus a one-byte exception flag.
 * UserApi.collectSystemInfo fills every field through the package-private setters, after trimming
 * each value to a fixed length and turning a missing value into "". It then hands the object to a
 * native encryption method. The flag starts as EXCEPTION_FLAG_NORMAL and is switched to
 * EXCEPTION_FLAG_TERMINAL_DATA when any collected field is empty.
 */
package org.syvarel.deepsupervise;

import java.io.Serializable;

class LocalSysInfo implements Serializable {
    /**
     * The flag values are the ASCII digit characters '0' to '3', stored as bytes, and not the
     * numbers 0 to 3.
     */
    public static final byte EXCEPTION_FLAG_NORMAL = 0x30; //0
    public static final byte EXCEPTION_FLAG_TERMINAL_INFO_NULL = 0x31; //1
    public static final byte EXCEPTION_FLAG_ENCRYPT_KEY_VERSION = 0x32; //2
    public static final byte EXCEPTION_FLAG_TERMINAL_DATA = 0x33;//3
    // 采集时间、网络适配器物理地址、终端设备名称、终端设备类型、终端设备序列号、GPS坐标、ICCID卡号、IMEI-1号码、IMEI-2号码
    // 、IMSI号码、MEID号码、手机号码、移动终端IP 、手机系统版本
    private String acquireTime;
    //采集时间
    private String deviceMacAddress; //网络适配器物理地址
    /**
     * The collector keeps at most 9 characters of Build.DEVICE here, at most 12 of Build.TYPE for
     * deviceType, and at most 12 for the serial number and the MAC address.
     */
    private String deviceName;
    //终端设备名称
    private String deviceType;
    //终端设备类型
    private String deviceSerialNumber;
    /**
     * Holds latitude, then a comma, then longitude, each with a hemisphere letter and three
     * decimals, for example "N31.230,E121.474"; it is "" when no location was available.
     */
    private String gpsInfo;
    /**
     * The collector cuts the identifiers to fixed lengths: ICCID to 20 characters, IMEI1, IMEI2
     * and IMSI to 15, and MEID to 14. An empty string means the value was unavailable, unreadable
     * or not permitted.
     */
    private String ICCID;
    private String IMEI1;
    private String IMEI2;
    private String IMSI;
    private String MEID;
    /**
     * Holds at most the last 11 characters of the line number, so a leading country code is
     * dropped.
     */
    private String mobilePhoneNumber;
    /**
     * Holds at most 39 characters, and is "" when IpAddressUtil found no usable address.
     */
    private String mobileTerminalIP;
    /**
     * Holds a major release string from UserApi.sdkVersionToRelease, such as "12", and not the raw
     * API level.
     */
    private String osVersion;
    /**
     * Starts as normal, so an object whose flag is never set still reports the normal state.
     */
    private byte exceptionFlag = EXCEPTION_FLAG_NORMAL;
    //异常标识

    String getAcquireTime() {
        return acquireTime;
    }

    String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    String getDeviceName() {
        return deviceName;
    }

    String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    String getDeviceType() {
        return deviceType;
    }

    /**
     * Public, unlike the other accessors, so code outside this package can read and set the flag.
     */
    public byte getExceptionFlag() {
        return exceptionFlag;
    }

    String getGpsInfo() {
        return gpsInfo;
    }

    String getICCID() {
        return ICCID;
    }

    String getIMEI1() {
        return IMEI1;
    }

    String getIMEI2() {
        return IMEI2;
    }

    String getIMSI() {
        return IMSI;
    }

    String getMEID() {
        return MEID;
    }

    String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    String getMobileTerminalIP() {
        return mobileTerminalIP;
    }

    String getOsVersion() {
        return osVersion;
    }

    void setAcquireTime(String acquireTime) {
        this.acquireTime = acquireTime;
    }

    void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void setDeviceSerialNumber(String deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setExceptionFlag(byte exceptionFlag) {
        this.exceptionFlag = exceptionFlag;
    }

    void setGpsInfo(String gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    void setICCID(String ICCID) {
        this.ICCID = ICCID;
    }

    void setIMEI1(String IMEI1) {
        this.IMEI1 = IMEI1;
    }

    void setIMEI2(String IMEI2) {
        this.IMEI2 = IMEI2;
    }

    void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }

    void setMEID(String MEID) {
        this.MEID = MEID;
    }

    void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    void setMobileTerminalIP(String mobileTerminalIP) {
        this.mobileTerminalIP = mobileTerminalIP;
    }

    void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @Override
    public String toString() {
        // UserApi.collectSystemInfo writes this string to the log at warning level, so every
        // identifier listed here appears there in full.
        return "LocalSysInfo{" +
                "exceptionFlag=" + exceptionFlag +
                ", acquireTime='" + acquireTime + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceMacAddress='" + deviceMacAddress + '\'' +
                ", deviceSerialNumber='" + deviceSerialNumber + '\'' +
                ", gpsInfo='" + gpsInfo + '\'' +
                ", ICCID='" + ICCID + '\'' +
                ", IMEI1='" + IMEI1 + '\'' +
                ", IMEI2='" + IMEI2 + '\'' +
                ", IMSI='" + IMSI + '\'' +
                ", MEID='" + MEID + '\'' +
                ", mobilePhoneNumber='" + mobilePhoneNumber + '\'' +
                ", mobileTerminalIP='" + mobileTerminalIP + '\'' +
                ", osVersion='" + osVersion + '\'' +
                '}';
    }
}
