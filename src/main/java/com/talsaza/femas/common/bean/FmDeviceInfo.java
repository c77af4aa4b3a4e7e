/*
 * Captures a description of the running device. Builder.build() reads the OS release,
 * manufacturer, model and brand from android.os.Build, plus the Bluetooth adapter name. It hands
 * these to the private constructor, with the caller's screen name and title, and the constructor
 * copies them into final fields.
 */
package com.talsaza.femas.common.bean;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.io.Serializable;

public class FmDeviceInfo implements Serializable {
    private final String osVersion;
    private final String osVersionName;
    private final String osModel;
    private final String osManufacturer;
    private final String osBrand;
    private final String osUserName;
    private final String screenName;
    private final String title;

    private FmDeviceInfo(Builder builder) {
        this.osVersion = builder.osVersion;
        this.osVersionName = builder.osVersionName;
        this.osModel = builder.osModel;
        this.osManufacturer = builder.osManufacturer;
        this.osBrand = builder.osBrand;
        this.osUserName = builder.osUserName;
        this.screenName = builder.screenName;
        this.title = builder.title;
    }

    public String getOsBrand() {
        return osBrand;
    }

    public String getOsManufacturer() {
        return osManufacturer;
    }

    public String getOsModel() {
        return osModel;
    }

    public String getOsUserName() {
        return osUserName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsVersionName() {
        return osVersionName;
    }

    public static class Builder implements Serializable {
        private String osVersion;
        private String osVersionName;
        private String osModel;
        private String osManufacturer;
        private String osBrand;
        private String osUserName;
        private String screenName;
        private String title;

        /**
         * The device fields are overwritten on every call, so only screenName and title come from
         * the caller.
         */
        public FmDeviceInfo build() {
            osManufacturer = Build.MANUFACTURER;
            // Prefixes the model with the manufacturer, so manufacturer "Maker" and model "X1"
            // give "Maker X1".
            osModel = osManufacturer + " " + Build.MODEL;
            osBrand = Build.BRAND;
            osVersion = Build.VERSION.RELEASE;
            // For example, release "13" becomes "android 13".
            osVersionName = "android " + osVersion;
            // Stays null when the device has no Bluetooth adapter; only an exception thrown by the
            // lookup switches to the osModel fallback.
            osUserName = null;
            try {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt != null) {
                    osUserName = bt.getName();
                }
            } catch (Exception ex) {
                osUserName = osModel;
            }
            return new FmDeviceInfo(this);
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }
}
