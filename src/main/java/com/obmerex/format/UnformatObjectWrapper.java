/*
 * Holds one object fixed at construction and exposes it only through a getter.
 */
package com.obmerex.format;

//用于对解格式化时，只需要占位的成员的处理。
public class UnformatObjectWrapper {

    private Object unformatObject;
    
    public UnformatObjectWrapper(Object unformatObject) {
        this.unformatObject = unformatObject;
    }
    
    public Object getUnformatObject() {
        return unformatObject;
    }
}
