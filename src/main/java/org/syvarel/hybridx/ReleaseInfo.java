/*
 * A serializable bean that carries a release's id, signature and package. The id starts at 0 and
 * the other fields start at null until their setters run.
 */
package org.syvarel.hybridx;

import java.io.Serializable;

public class ReleaseInfo implements Serializable {
    private long id;
    private String signature;
    /**
     * Serializing a ReleaseInfo also writes this field, so a non-null value of a type that is not
     * serializable makes writing fail.
     */
    private ReleasePackage releasePackage;

    public ReleaseInfo(){}

    public void setId(long id) {
        this.id = id;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }


    public void setReleasePackage(ReleasePackage releasePackage) {
        this.releasePackage = releasePackage;
    }

    public String getSignature() {
        return signature;
    }

    public long getId() {
        return id;
    }

    public ReleasePackage getReleasePackage() {
        return releasePackage;
    }
}
