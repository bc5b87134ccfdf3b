/*
 * Pairs a namespace prefix with its URI as two mutable strings. Both fields are protected and have
 * no default, so an unset one stays null.
 */
package com.obmerex.format.xml;

/**
 * XML命名空间，key为命名空间别名，value为命名空间URI
 *
 */
public class Namespace {
    /**
     * 命名空间别名
     */
    protected String key;
    /**
     * 命名空间URI
     */
    protected String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
