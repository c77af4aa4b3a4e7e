/*
 * Read-only response bean whose nested types follow the JSON shape. The top object holds an error
 * code and a Data node. Data holds the SSL switch and a Certificate, and the Certificate holds a
 * version and a list of Domain entries that pair a host with its certificate text. There are no
 * setters or constructors, so a reflection-based parser fills the fields and callers only read
 * them.
 */
package com.talsaza.femas.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The SSL certificate list of the business server: whether the check is on, its version, and a
 * PEM certificate per domain.
 */
public class FmCertificateData implements Serializable {
    private String errorCode;
    /**
     * Nothing here initializes this field, so it stays null when the parsed body has no data
     * object.
     */
    private Data data;

    public String getErrorCode() {
        return errorCode;
    }

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        private boolean sslActive;
        private Certificate certificate;

        public boolean isSSLActive() {
            return sslActive;
        }

        public Certificate getCertificate() {
            return certificate;
        }
    }

    public static class Certificate implements Serializable {
        private int version;
        private List<Domain> domains;

        public int getVersion() {
            return version;
        }

        public List<Domain> getDomains() {
            return domains;
        }
    }

    public static class Domain implements Serializable {
        private String domain;
        private String certificate;

        public String getDomain() {
            return domain;
        }

        public String getCertificate() {
            return certificate;
        }
    }
}
