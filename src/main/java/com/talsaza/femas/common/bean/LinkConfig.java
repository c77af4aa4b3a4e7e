/*
 * Plain bean for the market address config: one config URL plus a list of LinkItem entries, each
 * with four server addresses. The field names use underscores so they match the JSON keys
 * directly, and there are no setters.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Market (行情) addresses: the config URL and the push, query, detail and warn servers.
 */
public class LinkConfig implements Serializable {
    private String config_url;
    /**
     * Nothing here initializes this list, so it is null when the key is absent.
     */
    private List<LinkItem> link;

    public String getConfig_url() {
        return config_url;
    }

    public List<LinkItem> getLink() {
        return link;
    }

    public static class LinkItem implements Serializable {
        private String ip_push;
        private String ip_query;
        private String ip_detail;
        private String ip_warn;

        public String getIp_push() {
            return ip_push;
        }

        public String getIp_query() {
            return ip_query;
        }

        public String getIp_detail() {
            return ip_detail;
        }

        public String getIp_warn() {
            return ip_warn;
        }
    }
}
