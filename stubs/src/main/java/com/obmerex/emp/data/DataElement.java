/*
 * Stand-in for the EMP platform's DataElement: not the platform's code, only the members that
 * com.obmerex.format calls, so that the library builds and runs without the platform.
 */
package com.obmerex.emp.data;

/**
 * A data element of the EMP platform, known by its id.
 */
public interface DataElement {

    String getId();

    void setId(String id);
}
