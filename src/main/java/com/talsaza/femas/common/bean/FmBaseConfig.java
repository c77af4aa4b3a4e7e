/*
 * Holds the library's startup settings, built once through the nested Builder. Callers chain
 * setter calls on Builder, then build() copies every builder field into final fields that only
 * getters expose. Settings left unset keep Java defaults: false for flags and null for strings,
 * maps, arrays and the listener. Several settings marked deprecated are still stored and returned
 * alongside the current ones.
 */
package com.talsaza.femas.common.bean;

import com.talsaza.femas.common.interfaces.IFmAnalyticsListener;

import java.io.Serializable;
import java.util.Map;

/**
 * Instances come only from Builder.build(), since the constructor is private.
 */
public class FmBaseConfig implements Serializable {
    @Deprecated
    private final String countlyKey;
    @Deprecated
    private final boolean isAutoCheckUpdate;
    @Deprecated
    private final String appUpdateHost;
    @Deprecated
    private final String appUpdateKey;
    @Deprecated
    private final String appUpdateSecret;
    /**
     * The three update flags are independent booleans; nothing here checks them against each other
     * or requires fullUpdateUrl when full update is on.
     */
    private final boolean isEnableHotUpdate;
    private final boolean isEnablePosterUpdate;
    private final boolean isEnableFullUpdate;
    private final String fullUpdateUrl;
    private final boolean isDevEnvironment;
    /**
     * Read back through isEnableDebug(), the only flag whose getter name differs from its field
     * name.
     */
    private final boolean enableDebug;
    private final String tradeUrl;
    private final String queryUrl;
    private final String conditionUrl;
    private final String businessHost;
    private final String businessModule;
    private final boolean isEnableAnalytic;
    /**
     * Handed over unchanged from the builder; getAnalyticsListener returns that same object.
     */
    private final IFmAnalyticsListener analyticsListener;
    /**
     * The map and array are stored by reference, not copied, so changes made to them after build()
     * show through the getters.
     */
    @Deprecated
    private final Map<String, Integer> certificateRes;
    @Deprecated
    private final int[] certificateResIds;

    /**
     * Copies each builder field one to one by name. The builder stays usable, so calling build()
     * again after more setter calls yields a second config without altering the first, apart from
     * the shared map, array and listener objects.
     */
    private FmBaseConfig(Builder builder) {
        this.countlyKey = builder.countlyKey;
        this.appUpdateHost = builder.appUpdateHost;
        this.appUpdateKey = builder.appUpdateKey;
        this.appUpdateSecret = builder.appUpdateSecret;
        this.isAutoCheckUpdate = builder.isAutoCheckUpdate;
        this.isEnableHotUpdate = builder.isEnableHotUpdate;
        this.isEnablePosterUpdate = builder.isEnablePosterUpdate;
        this.isEnableFullUpdate = builder.isEnableFullUpdate;
        this.isDevEnvironment = builder.isDevEnvironment;
        this.enableDebug = builder.enableDebug;
        this.tradeUrl = builder.tradeUrl;
        this.queryUrl = builder.queryUrl;
        this.conditionUrl = builder.conditionUrl;
        this.businessHost = builder.businessHost;
        this.businessModule = builder.businessModule;
        this.isEnableAnalytic = builder.isEnableAnalytic;
        this.analyticsListener = builder.analyticsListener;
        this.certificateRes = builder.certificateRes;
        this.certificateResIds = builder.certificateResIds;
        this.fullUpdateUrl = builder.fullUpdateUrl;
    }

    public IFmAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public String getAppUpdateHost() {
        return appUpdateHost;
    }

    public String getAppUpdateKey() {
        return appUpdateKey;
    }

    public String getAppUpdateSecret() {
        return appUpdateSecret;
    }

    public String getBusinessHost() {
        return businessHost;
    }

    public String getBusinessModule() {
        return businessModule;
    }

    @Deprecated
    public Map<String, Integer> getCertificateRes() {
        return certificateRes;
    }

    @Deprecated
    public int[] getCertificateResIds() {
        return certificateResIds;
    }

    public String getConditionUrl() {
        return conditionUrl;
    }

    @Deprecated
    public String getCountlyKey() {
        return countlyKey;
    }

    public String getFullUpdateUrl() {
        return fullUpdateUrl;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public String getTradeUrl() {
        return tradeUrl;
    }

    @Deprecated
    public boolean isAutoCheckUpdate() {
        return isAutoCheckUpdate;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public boolean isEnableAnalytic() {
        return isEnableAnalytic;
    }

    public boolean isEnableDebug() {
        return enableDebug;
    }

    public boolean isEnableFullUpdate() {
        return isEnableFullUpdate;
    }

    public boolean isEnableHotUpdate() {
        return isEnableHotUpdate;
    }

    public boolean isEnablePosterUpdate() {
        return isEnablePosterUpdate;
    }

    /**
     * Mutable chained builder: each setter stores its argument and returns this, so calls can go
     * in one expression and in any order. A later call to the same setter overwrites the earlier
     * value.
     */
    public static class Builder implements Serializable {
        @Deprecated
        private String countlyKey;
        @Deprecated
        private String appUpdateHost;
        @Deprecated
        private String appUpdateKey;
        @Deprecated
        private String appUpdateSecret;
        private boolean isEnableHotUpdate;
        private boolean isEnablePosterUpdate;
        private boolean isEnableFullUpdate;
        private String fullUpdateUrl;
        private boolean isDevEnvironment;
        /**
         * Field order differs from the outer class; the constructor assigns by name, so order has
         * no effect.
         */
        @Deprecated
        private boolean isAutoCheckUpdate;
        private boolean enableDebug;
        private String tradeUrl;
        private String queryUrl;
        private String conditionUrl;
        private String businessHost;
        private String businessModule;
        private boolean isEnableAnalytic;
        private IFmAnalyticsListener analyticsListener;
        @Deprecated
        private Map<String, Integer> certificateRes;
        @Deprecated
        private int[] certificateResIds;

        public Builder analyticsListener(IFmAnalyticsListener analyticsListener) {
            this.analyticsListener = analyticsListener;
            return this;
        }

        @Deprecated
        public Builder appUpdateHost(String appUpdateHost) {
            this.appUpdateHost = appUpdateHost;
            return this;
        }

        @Deprecated
        public Builder appUpdateKey(String appUpdateKey) {
            this.appUpdateKey = appUpdateKey;
            return this;
        }

        @Deprecated
        public Builder appUpdateSecret(String appUpdateSecret) {
            this.appUpdateSecret = appUpdateSecret;
            return this;
        }

        /**
         * Snapshots the current field values; it may be called more than once, and each call gives
         * a separate config.
         */
        public FmBaseConfig build() {
            return new FmBaseConfig(this);
        }

        public Builder businessHost(String businessHost) {
            this.businessHost = businessHost;
            return this;
        }

        public Builder businessModule(String businessModule) {
            this.businessModule = businessModule;
            return this;
        }

        @Deprecated
        public Builder certificateRes(Map<String, Integer> config) {
            this.certificateRes = config;
            return this;
        }

        @Deprecated
        public Builder certificateResIds(int[] rawResIdArray) {
            this.certificateResIds = rawResIdArray;
            return this;
        }

        public Builder conditionUrl(String conditionUrl) {
            this.conditionUrl = conditionUrl;
            return this;
        }

        @Deprecated
        public Builder countlyKey(String countlyKey) {
            this.countlyKey = countlyKey;
            return this;
        }

        public Builder enableDebug(boolean enableDebug) {
            this.enableDebug = enableDebug;
            return this;
        }

        public Builder fullUpdateUrl(String fullUpdateUrl) {
            this.fullUpdateUrl = fullUpdateUrl;
            return this;
        }

        @Deprecated
        public Builder isAutoCheckUpdate(boolean isAutoCheckUpdate) {
            this.isAutoCheckUpdate = isAutoCheckUpdate;
            return this;
        }

        public Builder isDevEnvironment(boolean isDevEnvironment) {
            this.isDevEnvironment = isDevEnvironment;
            return this;
        }

        public Builder isEnableAnalytic(boolean isEnableAnalytic) {
            this.isEnableAnalytic = isEnableAnalytic;
            return this;
        }

        public Builder isEnableFullUpdate(boolean isEnableFullUpdate) {
            this.isEnableFullUpdate = isEnableFullUpdate;
            return this;
        }

        public Builder isEnableHotUpdate(boolean isEnableHotUpdate) {
            this.isEnableHotUpdate = isEnableHotUpdate;
            return this;
        }

        public Builder isEnablePosterUpdate(boolean isEnablePosterupdate) {
            this.isEnablePosterUpdate = isEnablePosterupdate;
            return this;
        }

        public Builder queryUrl(String queryUrl) {
            this.queryUrl = queryUrl;
            return this;
        }

        public Builder tradeUrl(String tradeUrl) {
            this.tradeUrl = tradeUrl;
            return this;
        }
    }
}
