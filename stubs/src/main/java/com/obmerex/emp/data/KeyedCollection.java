/*
 * Stand-in for the EMP platform's KeyedCollection: not the platform's code, only the members that
 * com.obmerex.format calls, so that the library builds and runs without the platform.
 */
package com.obmerex.emp.data;

import java.util.HashMap;

/**
 * A map of data elements that is itself a data element: each element is kept under its id.
 */
public class KeyedCollection extends HashMap<String, Object> implements DataElement {

    private static final long serialVersionUID = 1L;

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addDataElement(DataElement element) {
        put(element.getId(), element);
    }

    public void removeDataElement(String id) {
        remove(id);
    }
}
