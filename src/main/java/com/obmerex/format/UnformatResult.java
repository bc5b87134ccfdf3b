/*
 * Unformat output: the object built and the bytes consumed, which stays -1 until set.
 */
package com.obmerex.format;

public class UnformatResult {
    
    public Object dataObject;   //当前已经完全解格式化的对象
    public int parsedLength = -1;

}
