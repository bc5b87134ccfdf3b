/*
 * Reads the text of whatever dom4j node it is handed during unformatting, returning the node's
 * string value (for an element, its text content) and null for anything that is not a Node.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;

import org.dom4j.Element;
import org.dom4j.Node;

public class XMLFieldValue extends XMLUnformatElement {

    public Object unformat(Object source, Object parent, FormatField field, FormatContext formatContext)
            throws FormatException {
        String value = null;
        if (source instanceof Node) {
            value = ((Node) source).getStringValue();
        }
        return value;
    }

    /**
     * Fulfils the abstract contract of the base class; the public override above handles every
     * source itself and does not call this.
     */
    protected Object unformat(Element source, Object parent, FormatField field, FormatContext formatContext)
            throws FormatException {
        return null;
    }
}
