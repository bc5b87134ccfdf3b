/*
 * Writes a text value into an element while formatting, either as a CDATA section or as ordinary
 * text. The value is the configured string run through ParameterTranslator with the current
 * parent, value, field and context.
 */
package com.obmerex.format.xml;

import com.obmerex.format.FormatContext;
import com.obmerex.format.FormatException;
import com.obmerex.format.define.FormatField;
import com.obmerex.format.pattern.ParameterTranslator;

import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.tree.FlyweightCDATA;

/**
 * XML文本值，该元素不能包含子节点
 *
 */
public class XMLText extends XMLFormatElement {
    /**
     * 是否为CDATA文本
     */
    protected boolean cdata = false;
    /**
     * 文本值
     */
    protected String value;

    public void format(Branch target, Object parent, Object value, FormatField field, FormatContext formatContext)
            throws FormatException {
        // Text can only be added to an Element; a Document target is skipped without error.
        if (target instanceof Element) {
            Element parentTag = (Element) target;

            //获取标签文本值
            String valueStr = ParameterTranslator.translate(this.value, parent, value, field, formatContext);
            // For a value a<b, CDATA keeps the characters raw on output, while addText stores
            // plain text that dom4j escapes as a&lt;b when it is serialised.
            if (cdata) {
                parentTag.add(new FlyweightCDATA(valueStr));
            } else {
                parentTag.addText(valueStr);
            }
        }
    }

    public boolean isCdata() {
        return cdata;
    }

    public void setCdata(boolean cdata) {
        this.cdata = cdata;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
