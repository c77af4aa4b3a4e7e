/*
 * Name/value pair of strings fixed at construction, since no setters exist; either value may be
 * null.
 */
package org.syvarel.hybridx;

public class StringPair {
    private String name;
    private String value;

    public StringPair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
