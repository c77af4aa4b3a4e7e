/*
 * Serializable holder for a package's id, name and size with plain accessors; until set, the
 * fields stay 0, null and 0.
 */
package org.syvarel.hybridx;

import java.io.Serializable;

/**
 * Package information.
 *
 * */
public class ReleasePackage implements Serializable {
    private long id;
    private String name;
    private long size;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }
}
