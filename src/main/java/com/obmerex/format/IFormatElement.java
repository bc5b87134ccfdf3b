/*
 * Contract for a node of a format tree: write a value for one field, or parse that field's value
 * back.
 */
package com.obmerex.format;

import com.obmerex.format.define.FormatField;

public interface IFormatElement {
    
    void format(Object target, Object parent, Object value, FormatField field, FormatContext formatContext) throws FormatException;
    Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext) throws FormatException;

}
