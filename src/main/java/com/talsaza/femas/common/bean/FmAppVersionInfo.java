/*
 * Immutable value of app version and address data, assembled by its nested Builder. The Builder's
 * constructor takes the platform, and each chained setter stores one field and returns the same
 * Builder. build() passes the Builder to the private constructor, which copies every field.
 * Because the copy happens at build time, later setter calls on the same Builder affect only
 * objects built afterwards.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;

/**
 * Version and market-address information handed to the H5 main page as its params.
 */
public class FmAppVersionInfo implements Serializable {
    /**
     * All fields are final and set once in the constructor; unset builder fields arrive as null, 0
     * or false.
     */
    private final String platform;
    private final String currentVersion;
    private final String currentReleaseTime;
    private final int currentVersionNum;
    private final boolean isFirstInstall;
    private final String appName;
    private final String ipConfig;
    private final String ipPush;
    private final String ipQuery;
    private final String ipDetail;
    private final String ipWarn;
    private final String indexPageName;

    /**
     * Private, so build() is the only way to create one.
     */
    private FmAppVersionInfo(Builder builder) {
        this.platform = builder.platform;
        this.currentVersion = builder.currentVersion;
        this.currentReleaseTime = builder.currentReleaseTime;
        this.currentVersionNum = builder.currentVersionNum;
        this.isFirstInstall = builder.isFirstInstall;
        this.appName = builder.appName;
        this.ipConfig = builder.ipConfig;
        this.ipPush = builder.ipPush;
        this.ipQuery = builder.ipQuery;
        this.ipDetail = builder.ipDetail;
        this.ipWarn = builder.ipWarn;
        this.indexPageName = builder.indexPageName;
    }

    /**
     * Also Serializable. Platform is final and fixed at construction, while every other field may
     * stay unset.
     */
    public static class Builder implements Serializable {
        private final String platform;
        private String currentVersion;
        private String currentReleaseTime;
        private int currentVersionNum;
        private boolean isFirstInstall;
        private String appName;
        private String ipConfig;
        private String ipPush;
        private String ipQuery;
        private String ipDetail;
        private String ipWarn;
        private String indexPageName;

        /**
         * Platform is the only required value: new
         * Builder("android").currentVersion("1.0").build() leaves currentVersionNum 0 and
         * isFirstInstall false.
         */
        public Builder(String platform) {
            this.platform = platform;
        }

        /**
         * Returns this for chaining; calling it twice keeps the last value.
         */
        public Builder currentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
            return this;
        }

        public Builder currentReleaseTime(String currentReleaseTime) {
            this.currentReleaseTime = currentReleaseTime;
            return this;
        }

        public Builder currentVersionNum(int currentVersionNum) {
            this.currentVersionNum = currentVersionNum;
            return this;
        }

        public Builder isFirstInstall(boolean isFirstInstall) {
            this.isFirstInstall = isFirstInstall;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder ipConfig(String ipConfig) {
            this.ipConfig = ipConfig;
            return this;
        }

        public Builder ipPush(String ipPush) {
            this.ipPush = ipPush;
            return this;
        }

        public Builder ipQuery(String ipQuery) {
            this.ipQuery = ipQuery;
            return this;
        }

        public Builder ipDetail(String ipDetail) {
            this.ipDetail = ipDetail;
            return this;
        }

        public Builder ipWarn(String ipWarn) {
            this.ipWarn = ipWarn;
            return this;
        }

        public Builder indexPageName(String indexPageName) {
            this.indexPageName = indexPageName;
            return this;
        }

        /**
         * Each call makes a new snapshot, so one Builder can produce several independent objects.
         */
        public FmAppVersionInfo build() {
            return new FmAppVersionInfo(this);
        }
    }
}
