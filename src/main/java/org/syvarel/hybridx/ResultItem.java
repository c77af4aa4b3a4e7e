package org.syvarel.hybridx;

import java.io.Serializable;

public class ResultItem implements Serializable {
    private long id;
    private String path;
    private ReleasePackage extra;

    public ResultItem(){}

    public void setId(long id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public void setExtra(ReleasePackage extra) {
        this.extra = extra;
    }

    public String getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    public ReleasePackage getExtra() {
        return extra;
    }
}
